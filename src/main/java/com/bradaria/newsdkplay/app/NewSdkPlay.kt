/*
 * Fills InitService from the game's meta-data through LocalStorageService, and every write passes
 * through to the stored SDKConfig. It then builds the services in dependency order. LoginService
 * comes first because the others take it. AntiAddictionServiceNew comes before PayService, which
 * takes it. The fields stay unusable until init has run once. A later init replaces every service,
 * so code that reads these fields on each use, such as the getters in SdkActivity and
 * PayWithUICallback, follows the new instances.
 */
package com.bradaria.newsdkplay.app

import android.app.Activity
import com.bradaria.newsdkplay.services.AntiAddictionService
import com.bradaria.newsdkplay.services.AntiAddictionServiceNew
import com.bradaria.newsdkplay.services.InitService
import com.bradaria.newsdkplay.services.LocalStorageService
import com.bradaria.newsdkplay.services.LoginService
import com.bradaria.newsdkplay.services.PayService
import com.bradaria.newsdkplay.services.RemoteServiceBuilder
import com.bradaria.sdkplay.activity.SdkActivityManager

/**
 * The SDK's start: init reads the game's meta-data, restores the saved login and builds the
 * services. The game uses loginService and payService, and realNameAuth and holidayCheck here.
 */
object NewSdkPlay {
    /**
     * Reading any of these before init throws UninitializedPropertyAccessException.
     */
    lateinit var initService: InitService
    lateinit var loginService: LoginService
    lateinit var payService: PayService
    lateinit var activityManager: SdkActivityManager
    internal lateinit var antiAddictionService: AntiAddictionService
    internal lateinit var antiAddictionServiceNew: AntiAddictionServiceNew

    fun init(activity: Activity, exceptionHandler: ExceptionHandler) {
        val storage = LocalStorageService(activity)
        initService = InitService(storage.sdkConfig)
        initService.activity = activity
        initService.clientId = storage.getMetaData(activity, "client_id")
        initService.clientSecret = storage.getMetaData(activity, "client_secret")
        // An empty meta-data value is stored as null, so an unset host is null rather than "".
        initService.SDKLoginHost = storage.getMetaData(activity, "login_host").ifEmpty { null }
        initService.SDKPayHost = storage.getMetaData(activity, "pay_host").ifEmpty { null }
        initService.SDKRealNameHost = storage.getMetaData(activity, "realname_host").ifEmpty { null }
        initService.SDKAntiAddictionHost = storage.getMetaData(activity, "anti_addiction_host").ifEmpty { null }
        initService.isAntiAddictionEnabled = storage.getMetaDataAsBoolean(activity, "anti_addiction")
        activityManager = SdkActivityManager(activity)
        val builder = RemoteServiceBuilder()
        // Each as cast throws ClassCastException if the builder hands back another type.
        loginService = builder.buildLoginService(initService, storage.loginServiceState, exceptionHandler, activityManager) as LoginService
        antiAddictionServiceNew = builder.buildAntiAddictionServiceNew(storage.antiAddictionNewConfig, initService, loginService) as AntiAddictionServiceNew
        payService = builder.buildPayService(storage.payConfig, initService, loginService, antiAddictionServiceNew) as PayService
        antiAddictionService = builder.buildAntiAddictionService(storage.antiAddictionConfig, initService, loginService) as AntiAddictionService
        // Set last, and true only when both values are non-empty; an empty client_secret leaves
        // the SDK uninitialised.
        initService.isSDKInit = initService.clientId != "" && initService.clientSecret != ""
    }

    /**
     * Goes to antiAddictionService, so calling it before init throws.
     */
    fun realNameAuth(activity: Activity?, userId: String, authCallback: RealNameAuthCallback) =
            antiAddictionService.realNameAuth(activity, userId, authCallback)

    fun holidayCheck(callback: HolidayCheckCallback) = antiAddictionService.holidayCheck(callback)
}
