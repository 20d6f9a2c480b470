/*
 * Asks the backend whether a user has passed real-name verification and whether the current day
 * counts as a legal holiday, and reports each answer through a callback. Both requests block the
 * calling thread with runBlocking and post a JSON body through OkHttpWrapper. Each expects a reply
 * of the form status&&json, where the json holds an obj string that is itself JSON. realNameAuth
 * requires the SDK to be initialised and stores the caller's callback in the shared
 * AntiAddictionConfig. authCallback reads that callback back, and isForced reads and writes the
 * same config object.
 */
package com.bradaria.newsdkplay.services

import android.app.Activity
import android.util.Log
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.bradaria.antiaddiction.open.IceAntiAddictionTimer
import com.bradaria.newsdkplay.OkHttpWrapper
import com.bradaria.newsdkplay.app.HolidayCheckCallback
import com.bradaria.newsdkplay.app.RealNameAuthCallback
import com.bradaria.sdkplay.open.callback.Callback
import com.bradaria.sdkplay.view.LoadingDialog
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

internal class AntiAddictionService(baseUrl: String,
                                    urls: Map<String, String>,
                                    private val antiAddictionConfig: AntiAddictionConfig,
                                    private val initService: InitService,
                                    private val loginService: LoginService) : RemoteService(baseUrl, urls) {
    val authCallback: RealNameAuthCallback?
        get() = antiAddictionConfig.authCallback

    var isForced: Boolean
        get() = antiAddictionConfig.forced
        set(value) {
            antiAddictionConfig.forced = value
        }

    /**
     * Tourist users skip the request: they are reported as not verified, and when anti-addiction
     * is enabled a timer is started on the UI thread, so activity must be non-null in tourist
     * mode. Otherwise every outcome ends in success(flag, 0), and a non-200 status becomes
     * success(false, 0). fail is used only when the SDK is not initialised.
     */
    fun realNameAuth(activity: Activity?, userId: String, authCallback: RealNameAuthCallback) {
        if (!initService.isSDKInit) {
            authCallback.fail(initService.SDK_NOT_INIT, "SDK没有完成初始化")
            return
        }
        if (loginService.isTouristMode()) {
            Log.w("realnameAuth", "Now is TouristMode, player can't realname auth")
            authCallback.success(false, 0)
            activity!!.runOnUiThread {
                if (initService.isAntiAddictionEnabled) {
                    IceAntiAddictionTimer(activity, userId, true, 0).start()
                }
            }
            return
        }
        loginService.setUseNewRealnameAuth(false)
        antiAddictionConfig.authCallback = authCallback

        LoadingDialog.show(activity, "正在检测...")
        realnameStatus(
                userId, object : Callback {
                    override fun succeed(result: JSONObject) {
                        authCallback.success(true, 0)
                    }

                    override fun failed(code: String, message: String) {
                        Log.w("realnameAuth", message)
                        authCallback.success(false, 0)
                    }
                }
        )
        LoadingDialog.close()
    }

    /**
     * Posts game_id, game_secret and user_id as JSON to the RealNameAuthStatus url, and passes the
     * parsed obj to callback only on status "200". For example, a reply of 200&&{"obj":"{}"}
     * splits into 200 and {"obj":"{}"}, so succeed receives an empty JSONObject.
     */
    private fun realnameStatus(
        userId: String,
        callback: Callback
    ) {
        val reqParamsString = jacksonObjectMapper().writeValueAsString(
                mapOf("game_id" to initService.clientId,
                        "game_secret" to initService.clientSecret,
                        "user_id" to userId))
        runBlocking {
            try {
                val responseText = OkHttpWrapper().exchange(
                        baseUrl + urls.getValue(AntiAddictionServiceApi.RealNameAuthStatus.name),
                        "POST",
                        reqParamsString,
                        null)
                // 处理结果
                // 注意可能返回错误
                // Splitting on && puts the status text at index 0 and the JSON at index 1, so a reply
                // must contain the separator to reach index 1.
                val data = responseText.split("&&")
                val responseMessage = JSONObject(data[1])

                // obj is parsed before the status is checked: a reply without it, like a failed
                // request, reaches failed through the catch.
                var dataObj = JSONObject(responseMessage.getString("obj"))
                var statusCode = data[0]
                if (statusCode == "200") {
                    callback.succeed(dataObj)
                } else {
                    callback.failed(statusCode, "Get realnameStatus failed")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                callback.failed("-10000", e.toString())
            }
        }

    }

    /**
     * Uses the same blocking request and reply parsing as realnameStatus, with an empty JSON
     * object as the body. On status 200 the is_legal boolean from obj becomes the HolidayResult;
     * otherwise fail receives the raw status text, or "-10000" when the request or its parsing fails.
     */
    fun holidayCheck(callback: HolidayCheckCallback) {
        runBlocking {
            try {
                val responseText = OkHttpWrapper().exchange(
                    baseUrl + urls.getValue(AntiAddictionServiceApi.HolidayCheck.name),
                    "POST",
                    "{}",
                    null)
                // 处理结果
                // 注意可能返回错误
                val data = responseText.split("&&")
                val responseMessage = JSONObject(data[1])

                var dataObj = JSONObject(responseMessage.getString("obj"))
                var statusCode = data[0]
                if (statusCode == "200") {
                    callback.success(
                        HolidayResult(
                            dataObj.getBoolean("is_legal")
                        )
                    )
                } else {
                    callback.fail(statusCode, "HolidayCheck failed")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                callback.fail("-10000", e.toString())
            }
        }
    }
}
