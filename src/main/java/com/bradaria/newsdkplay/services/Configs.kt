/*
 * Mutable holders that LocalStorageService fills positionally, so swapping two parameters of the
 * same type would still compile but would mix up the values. InitService delegates its properties
 * to one SDKConfig, so its writes land in that object. AntiAddictionServiceNew writes userAge back
 * into AntiAddictionNewConfig after each query. The last four classes are read-only answers for
 * the game's callbacks.
 */
package com.bradaria.newsdkplay.services

import android.app.Activity
import com.bradaria.newsdkplay.app.BindGuestCallback
import com.bradaria.newsdkplay.app.LoginCallback
import com.bradaria.newsdkplay.app.PayCallback
import com.bradaria.newsdkplay.app.RealNameAuthCallback
import com.bradaria.sdkplay.open.info.PayInfo

/** The login state, in the order LocalStorageService.loginServiceState builds it. */
class LoginServiceState(
    var userName: String,
    var userPassword: String,
    var sdkRefreshToken: String,
    var sdkAccessToken: String,
    var sdkServiceTokens: String,
    var isThirdPartLogin: Boolean,
    var loginSource: String,
    var userId: String,
    var deviceId: String,
    var subject: String,
    var oldPhone: String,
    var oldCode: String,
    var isLogined: Boolean,
    var isAutoLogin: Boolean,
    var isTouristMode: Boolean,
    var isClickVer: Boolean,
    var useNewRealnameAuth: Boolean,
    var touristLogin: Boolean,
    var QQLogin: Boolean,
    var WXLogin: Boolean,
    var loginCallback: LoginCallback?,
    var bindGuestCallback: BindGuestCallback?
)

/** The SDK's settings, in the order LocalStorageService.sdkConfig builds them; the last two hosts default to null. */
class SDKConfig(
    var activity: Activity?,
    var clientId: String,
    var clientSecret: String,
    var channel: String,
    var gameName: String,
    var gameVersion: String,
    var isAntiAddictionEnabled: Boolean,
    var isSDKInit: Boolean,
    var deviceId: String,
    var packageName: String,
    var SDKLoginHost: String?,
    var SDKPayHost: String?,
    var isDebug: Boolean,
    var SDKRealNameHost: String? = null,
    var SDKAntiAddictionHost: String? = null
)

/** The pay settings and the product on sale, in the order LocalStorageService.payConfig builds them. */
class PayConfig(
    var QQPay: Boolean,
    var WXPay: Boolean,
    var payInfo: PayInfo?,
    var payCallback: PayCallback?,
    var productId: String?,
    var productName: String?,
    var productPrice: String?,
    var payload: String?,
    var productOrderId: String?,
    var payChannel: String?
)

/**
 * Built from storage in NewSdkPlay.init and passed to buildAntiAddictionService.
 */
class AntiAddictionConfig(var forced: Boolean, var authCallback: RealNameAuthCallback?)

/** userAge is -1 until the anti-addiction server has given the player's age. */
class AntiAddictionNewConfig(
    var userAge: Int,
    var isAuthed: Boolean,
    var name: String,
    var idNumber: String,
    var sessionId: String,
    var appId: String,
    var bizId: String,
    var authCallback: RealNameAuthCallback?
)

/**
 * Carried by LoginCallback.success. The example prints userId and subject, and the tests compare
 * subject with values such as "Simba_<guest id>".
 */
class UserResult(val userId: String, val subject: String, val loginSource: String,
                 val accessToken: String, val refreshToken: String, val serviceTokens: String)

/**
 * Carried by GetNewTokenCallBack.success; the token test reads refreshToken to check that it
 * changed.
 */
class TokenResult(val subject: String, val accessToken: String, val refreshToken: String, val serviceTokens: String)

/**
 * Carried by HolidayCheckCallback.success from NewSdkPlay.holidayCheck.
 */
class HolidayResult(val isLegal: Boolean)
