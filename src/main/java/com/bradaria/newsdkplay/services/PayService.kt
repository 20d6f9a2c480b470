/*
 * Gates an in-game payment on SDK initialisation, login and an anti-addiction spending check, and
 * keeps the current purchase in the shared PayConfig. payWithUI validates the session, copies the
 * PayInfo fields into payConfig and converts the price to fen. It then hands off to
 * paymentDetecting with a PayWithUICallback. paymentDetecting posts the game and user ids to the
 * payment-record endpoint and reads the user's cumulative paid amount. It combines that with the
 * user's age to choose a status code, shows a dialog when payment is refused, and reports pass or
 * fail to the callback. The getters read payConfig back, so the ones using !! expect payWithUI to
 * have run first.
 */
package com.bradaria.newsdkplay.services

import android.app.Activity
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.bradaria.antiaddiction.open.Callback
import com.bradaria.antiaddiction.view.GuestMessageDialog
import com.bradaria.antiaddiction.view.MessageDialog
import com.bradaria.newsdkplay.OkHttpWrapper
import com.bradaria.newsdkplay.app.PayCallback
import com.bradaria.sdkplay.open.info.PayInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.math.roundToInt

class PayService(
        baseUrl: String,
        urls: Map<String, String>,
        private val payConfig: PayConfig,
        private val initService: InitService,
        private val loginService: LoginService,
        private val antiAddictionServiceNew: AntiAddictionServiceNew
) : RemoteService(baseUrl, urls) {

    /**
     * Both precondition failures return before payConfig is touched, so a rejected call leaves the
     * previous purchase's values in place.
     */
    fun payWithUI(activity: Activity, payInfo: PayInfo, payCallback: PayCallback) {
        if (!initService.isSDKInit) {
            payCallback.fail(initService.SDK_NOT_INIT, "SDK没有完成初始化")
            return
        }
        if (!loginService.isLogined()) {
            payCallback.fail(initService.USER_NOT_LOGIN, "用户未登录")
            return
        }
        // These writes must come before anything calls getPayCallBack or getProductPrice, which
        // force-unwrap these fields.
        payConfig.payInfo = payInfo
        payConfig.payCallback = payCallback
        payConfig.productId = payInfo.product_id
        payConfig.productName = payInfo.productName
        payConfig.productPrice = payInfo.productPrice
        payConfig.payload = payInfo.payload
        // The price string is in yuan and is converted to whole fen; for example "12.34" gives
        // 1234.0 and then 1234, and roundToInt also absorbs float error such as 1233.9999. A null
        // price throws a NullPointerException here, and a non-numeric string throws a
        // NumberFormatException.
        val payFen = (payConfig.productPrice!!.toFloat() * 100).roundToInt()
        paymentDetecting(
                activity,
                initService.isAntiAddictionEnabled,
                initService.clientId,
                initService.clientSecret,
                loginService.getUserId(),
                payFen,
                PayWithUICallback(activity, payCallback)
        )
    }

    fun paymentDetecting(
            activity: Activity,
            useAntiAddiction: Boolean,
            clientId: String,
            clientSecret: String,
            userId: String,
            payFen: Int,
            callback: Callback
    ) {
        // With anti-addiction off, or a negative amount, no request is made and the payment passes
        // at once; a zero amount still goes through the check.
        if (!useAntiAddiction || payFen < 0) {
            callback.onPass()
            return
        }
        val content =
                jacksonObjectMapper()
                        .writeValueAsString(
                                mapOf(
                                        "game_id" to clientId,
                                        "game_secret" to clientSecret,
                                        "user_id" to userId
                                )
                        )
        // The coroutine runs on the main dispatcher, so the dialogs and callback calls below
        // happen on the UI thread; only the age lookup is moved to IO.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val wrapper = OkHttpWrapper()
                val responseText =
                        wrapper.exchange(
                                urls.getValue(PayServiceApi.PaymentRecord.name),
                                "POST",
                                content,
                                null
                        )
                // 响应中 "&&" 之后的部分为 JSON
                val responseBody = JSONObject(responseText.split("&&")[1])
                // The "obj" field carries JSON as a string, so it is parsed a second time; a
                // missing "&&" separator or key throws and ends in the catch below.
                val objStr = responseBody.getString("obj")
                val obj = JSONObject(objStr)
                val age = withContext(Dispatchers.IO) { antiAddictionServiceNew.userAge }
                val paidFen = obj.getInt("paid_fen") //  总充值

                // For example, age 15 with payFen 3000 and paidFen 18000 passes the single-payment
                // limit (3000 ≤ 5000) but exceeds the total (21000 > 20000), giving "112054". An
                // age of 18 or more, or any case within limits, yields "", which means pass.
                val status =
                        if (age <= 0) {
                            "112051"
                        } else if (age < 8) {
                            "112052"
                        } else if (age < 16) {
                            // A single payment over 5000 fen is checked before the cumulative
                            // total, so it reports "112053" even when the total would also be
                            // exceeded.
                            if (payFen > 5000) {
                                "112053"
                            } else if (paidFen + payFen > 20000) {
                                "112054"
                            } else {
                                ""
                            }
                        } else if (age < 18) {
                            if (payFen > 10000) {
                                "112055"
                            } else if (paidFen + payFen > 40000) {
                                "112056"
                            } else {
                                ""
                            }
                        } else {
                            ""
                        }
                val msg = getMsg(status)
                // getMsg("") returns "", so a pass carries no message.
                if (status == "") {
                    callback.onPass()
                } else if (status == "112051") {
                    // Only the age-unknown status ("112051") uses the guest dialog; every other
                    // refusal uses the standard MessageDialog, and each refusal still reports
                    // onFail.
                    GuestMessageDialog.InitDialog(activity, msg, false).show()
                    callback.onFail(status, msg)
                } else {
                    MessageDialog.InitDialog(activity, msg, false).show()
                    callback.onFail(status, msg)
                }
            } catch (e: Exception) {
                // Any network, parsing or age-lookup exception is reported as "-10000" with the
                // exception text, and no dialog is shown.
                e.printStackTrace()
                callback.onFail("-10000", e.toString())
            }
        }
    }
    /**
     * Maps each refusal status to its user-facing text; "112054" and "112056" share the same
     * message, and any other code maps to "".
     */
    private fun getMsg(code: String): String {
        return when (code) {
            "112051" ->
                    "您目前状态为<游客登陆>，根据国家新闻出版署《关于防止未成年人沉迷网络游戏的通知》和《关于进一步严格管理切实防止未成年人沉迷网络游戏的通知》的要求，无法进行充值，请尽快进行实名认证操作。"
            "112052" ->
                    "您目前为未成年人账号，已被纳入防沉迷系统。根据国家新闻出版署《关于防止未成年人沉迷网络游戏的通知》和《关于进一步严格管理切实防止未成年人沉迷网络游戏的通知》的要求，本游戏不为未满8周岁的用户提供游戏充值服务。"
            "112053" ->
                    "您目前为未成年人账号，已被纳入防沉迷系统。根据国家新闻出版署《关于防止未成年人沉迷网络游戏的通知》和《关于进一步严格管理切实防止未成年人沉迷网络游戏的通知》的要求，游戏中8周岁以上未满16周岁的用户，单次充值金额不得超过50元人民币，每月充值金额不得超过200元人民币。"
            "112054" ->
                    "您目前为未成年人账号，已被纳入防沉迷系统。根据国家新闻出版署《关于防止未成年人沉迷网络游戏的通知》和《关于进一步严格管理切实防止未成年人沉迷网络游戏的通知》的要求，您已超出支付上限，无法继续充值。"
            "112055" ->
                    "您目前为未成年人账号，已被纳入防沉迷系统。根据国家新闻出版署《关于防止未成年人沉迷网络游戏的通知》和《关于进一步严格管理切实防止未成年人沉迷网络游戏的通知》的要求，游戏中16周岁以上未满18周岁的用户，单次充值金额不得超过100元人民币，每月充值金额不得超过400元人民币。"
            "112056" ->
                    "您目前为未成年人账号，已被纳入防沉迷系统。根据国家新闻出版署《关于防止未成年人沉迷网络游戏的通知》和《关于进一步严格管理切实防止未成年人沉迷网络游戏的通知》的要求，您已超出支付上限，无法继续充值。"
            else -> ""
        }
    }

    fun getPayInfo(): PayInfo? {
        return payConfig.payInfo
    }

    /**
     * Throws a NullPointerException if payWithUI has not stored a callback yet.
     */
    fun getPayCallBack(): PayCallback {
        return payConfig.payCallback!!
    }

    fun getProductId(): String? {
        return payConfig.productId
    }

    fun getProductName(): String? {
        return payConfig.productName
    }

    /**
     * Force-unwraps, like getPayCallBack, so it requires a prior payWithUI.
     */
    fun getProductPrice(): String {
        return payConfig.productPrice!!
    }

    /**
     * The order id is never set by payWithUI; it comes only through this setter.
     */
    fun setProductOrderId(orderId: String) {
        payConfig.productOrderId = orderId
    }

    fun getProductOrderId(): String? {
        return payConfig.productOrderId
    }

    fun getPayload(): String? {
        return payConfig.payload
    }

    fun getQQPay(): Boolean {
        return payConfig.QQPay
    }

    fun getWXPay(): Boolean {
        return payConfig.WXPay
    }
}
