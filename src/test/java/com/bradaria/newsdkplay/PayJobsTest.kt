package com.bradaria.newsdkplay

import android.app.AlertDialog
import com.bradaria.newsdkplay.app.NewSdkPlay
import com.bradaria.newsdkplay.app.PayCallback
import com.bradaria.newsdkplay.services.PayWithUICallback
import com.bradaria.sdkplay.open.info.PayInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.BackendStandIn
import java.time.LocalDate
import java.time.format.DateTimeFormatter

class PayJobsTest : SdkTest() {
    /**
     * Answers are kept in call order: a success as its code and order id, a failure as its code.
     */
    private val answers = mutableListOf<String>()
    private val payCallback = object : PayCallback {
        override fun success(code: String, orderId: String) { answers += "success $code $orderId" }
        override fun fail(code: String, message: String) { answers += code }
    }

    private fun pay(yuan: String) = NewSdkPlay.payService.payWithUI(game, PayInfo("gold-1", "金币", yuan, "pl-1"), payCallback)

    /** Pays through the channel at index and comes back from paying; answers the order id. */
    private fun payThrough(channel: Int, markPaid: Boolean): String {
        pay("6.00")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(channel)
        idleUntil { ShadowAlertDialog.getLatestAlertDialog().isShowing }
        val orderId = NewSdkPlay.payService.getProductOrderId()!!
        stub.orders.getValue(orderId).paid = markPaid
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { answers.isNotEmpty() }
        return orderId
    }

    @Test
    fun channelChoiceThenTheOrderStaysUnpaid() {
        // anti-addiction is off: a player with no real-name record goes on to the channel choice
        loggedIn("13600000001", 51, "wx_pay")
        // Index 1 picks the second of the two listed channels.
        val orderId = payThrough(1, markPaid = false)
        assertEquals(listOf("支付宝", "微信支付"), shadowOf(ShadowAlertDialog.getShownDialogs()
                .filterIsInstance<AlertDialog>().first()).items.map { it.toString() })
        assertEquals(listOf(PayWithUICallback.ORDER_NOT_PAID), answers)
        assertEquals(600, stub.orders.getValue(orderId).fen)
        assertEquals("51", stub.orders.getValue(orderId).userId)
    }

    @Test
    fun anOrderMarkedPaidSucceeds() {
        loggedIn("13600000001", 51, "qq_pay")
        val orderId = payThrough(1, markPaid = true)
        assertEquals(listOf("success ${NewSdkPlay.initService.SUCCESS} $orderId"), answers)
    }

    @Test
    fun payNeedsInitAndALogin() {
        start(clientId = "")
        // The first call runs before init and the second after init but without a login, so two
        // different codes are expected in that order.
        pay("6.00")
        start()
        pay("6.00")
        assertEquals(listOf(NewSdkPlay.initService.SDK_NOT_INIT, NewSdkPlay.initService.USER_NOT_LOGIN), answers)
    }

    @Test
    fun spendingLimitsByAgeAndAmount() {
        loggedIn("13600000001", 51, "anti_addiction")
        // age (null: no record), paid this month, price -> the refusal, or "pass" to the channel choice
        val table = listOf(
                Triple(null, 0, "6.00") to "112051",
                Triple(0, 0, "6.00") to "112051",
                Triple(7, 0, "6.00") to "112052",
                Triple(8, 0, "50.01") to "112053",
                Triple(15, 15001, "50.00") to "112054",
                Triple(15, 15000, "50.00") to "pass",
                Triple(16, 0, "100.01") to "112055",
                Triple(17, 30001, "100.00") to "112056",
                Triple(17, 30000, "100.00") to "pass",
                Triple(18, 90000, "648.00") to "pass")
        // Worked rows: at 15, 15000 fen paid plus 50.00 yuan (5000 fen) makes 20000 and passes,
        // while 15001 is refused. At 17, 30000 plus 10000 passes and 30001 does not.
        for ((case, expected) in table) {
            val (age, paidFen, yuan) = case
            stub.realNameRecords.clear()
            // Age 0 puts the birth date one day ago, and the table expects that to be refused just
            // like having no record at all.
            if (age != null) stub.realNameRecords["51"] = "110101" +
                    LocalDate.now().minusYears(age.toLong()).minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE) + "0000"
            stub.orders.clear()
            stub.orders["paid-before"] = BackendStandIn.Order("paid-before", "51", paidFen, LocalDate.now()).apply { paid = true }
            answers.clear()
            pay(yuan)
            // payWithUI hands the records' request off the main thread and answers on it later
            assertFalse("$case", ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true)
            idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            // Refusals with 112051 come with a different title from the other refusals, and a pass
            // opens the channel-choice dialog with no answer yet.
            val title = if (expected == "112051") "游客提示" else if (expected == "pass") "选择支付方式" else "提示"
            assertEquals("$case", title, shadowOf(dialog).title)
            assertEquals("$case", if (expected == "pass") emptyList<String>() else listOf(expected), answers)
            // Dismissing the dialog lets the next row's first check see no showing dialog before
            // its own request answers.
            dialog.dismiss()
        }
    }
}
