/*
 * onFail forwards the code and message to the game's PayCallback unchanged. onPass starts three
 * steps, and each one waits on the player or the network. The channel dialog leads to placeOrder,
 * which posts the order and, on status 200, stores the order id and shows a dialog that can't be
 * cancelled. Its button leads to queryPaid, which reports success only when the server says the
 * order is paid. Requests go through exchange, which resumes on the main thread, so dialogs and
 * callbacks run there.
 */
package com.bradaria.newsdkplay.services

import android.app.Activity
import android.app.AlertDialog
import com.bradaria.antiaddiction.open.Callback
import com.bradaria.newsdkplay.OkHttpWrapper
import com.bradaria.newsdkplay.app.NewSdkPlay
import com.bradaria.newsdkplay.app.PayCallback
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * After the spending limits pass: the player picks a pay channel, the order is placed with the pay
 * server, and once the player is back from paying its paid state decides what payCallback hears.
 */
class PayWithUICallback(private val activity: Activity, private val payCallback: PayCallback) : Callback {
    /**
     * Read from NewSdkPlay on each use, so it needs init to have run and always sees the latest
     * PayService.
     */
    private val payService get() = NewSdkPlay.payService

    override fun onFail(code: String, message: String) {
        payCallback.fail(code, message)
    }

    override fun onPass() {
        // The item index maps to channels[which]; with only QQ enabled, for example, index 1 is
        // QQPay.
        val channels = mutableListOf("支付宝" to PayServiceApi.AlipayPay)
        if (payService.getWXPay()) channels += "微信支付" to PayServiceApi.WeChatPay
        if (payService.getQQPay()) channels += "QQ钱包" to PayServiceApi.QQPay
        AlertDialog.Builder(activity)
                .setTitle("选择支付方式")
                .setItems(channels.map { it.first }.toTypedArray()) { _, which -> placeOrder(channels[which].second) }
                .show()
    }

    private fun placeOrder(channel: PayServiceApi) {
        val order = jacksonObjectMapper().writeValueAsString(mapOf(
                "user_id" to NewSdkPlay.loginService.getUserId(),
                "product_id" to payService.getProductId(),
                "product_name" to payService.getProductName(),
                "price" to (payService.getProductPrice().toFloat() * 100).roundToInt(),
                "payload" to payService.getPayload()))
        exchange(channel, order) { data ->
            if (data[0] != "200") {
                payCallback.fail(data[0], "下单失败")
                return@exchange
            }
            val orderId = JSONObject(data[1]).getString("order_id")
            // Stored before the dialog, so payService holds the order id while the player pays.
            payService.setProductOrderId(orderId)
            AlertDialog.Builder(activity)
                    .setMessage("请在${channel.name}中完成支付")
                    .setCancelable(false)
                    .setPositiveButton("我已支付") { _, _ -> queryPaid(orderId) }
                    .show()
        }
    }

    private fun queryPaid(orderId: String) {
        exchange(PayServiceApi.QueryPaid, JSONObject(mapOf("order_id" to orderId)).toString()) { data ->
            if (data[0] == "200" && JSONObject(data[1]).getBoolean("paid")) {
                payCallback.success(NewSdkPlay.initService.SUCCESS, orderId)
            } else {
                payCallback.fail(ORDER_NOT_PAID, "订单未支付")
            }
        }
    }

    /** Sends the request off the main thread and hands its status and body to then on the main thread. */
    private fun exchange(api: PayServiceApi, content: String, then: (List<String>) -> Unit) = GlobalScope.launch(Dispatchers.Main) {
        // Launched on Main; OkHttpWrapper moves the call to IO and resumes here, so then runs on
        // the main thread with the split status and body.
        then(OkHttpWrapper().exchange(payService.baseUrl + payService.urls.getValue(api.name), "POST", content, null).split("&&"))
    }

    companion object {
        const val ORDER_NOT_PAID = "-10001"
    }
}
