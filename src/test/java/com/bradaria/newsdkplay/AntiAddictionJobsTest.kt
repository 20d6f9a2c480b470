package com.bradaria.newsdkplay

import android.app.AlertDialog
import android.os.Looper
import com.bradaria.newsdkplay.app.HolidayCheckCallback
import com.bradaria.newsdkplay.app.NewSdkPlay
import com.bradaria.newsdkplay.app.RealNameAuthCallback
import com.bradaria.newsdkplay.services.HolidayResult
import com.bradaria.sdkplay.activity.LoginActivity
import com.bradaria.sdkplay.view.LoadingDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeFormatter

class AntiAddictionJobsTest : SdkTest() {
    /**
     * Each real-name answer lands here in call order: a success as "isRealName,age", a failure as
     * its code alone.
     */
    private val answers = mutableListOf<String>()
    private val realName = object : RealNameAuthCallback {
        override fun success(isRealName: Boolean, age: Int) { answers += "$isRealName,$age" }
        override fun fail(code: String, message: String) { answers += code }
    }

    private fun idNumberBorn(birth: LocalDate) = "110101" + birth.format(DateTimeFormatter.BASIC_ISO_DATE) + "1234"

    @Test
    fun realNameStatusOfAPlayerWithARecordAndWithout() {
        loggedIn("13700000001", 41)
        NewSdkPlay.realNameAuth(game, "41", realName)
        assertNull(LoadingDialog.getView())
        stub.realNameRecords["41"] = idNumberBorn(LocalDate.of(1990, 5, 1))
        NewSdkPlay.realNameAuth(game, "41", realName)
        assertEquals(listOf("false,0", "true,0"), answers)
        assertNull(LoadingDialog.getView())
    }

    @Test
    fun touristIsNotVerifiedAndItsHourEndsTheGame() {
        start("game-1", "tourist_login", "anti_addiction")
        NewSdkPlay.loginService.loginWithUI(game, login)
        opened<LoginActivity>().press("游客登录")
        NewSdkPlay.realNameAuth(game, login.users.single().userId, realName)
        assertEquals(listOf("false,0"), answers)
        // Fifty-nine minutes of main-looper time must pass with no dialog, and one more minute
        // must bring it, which pins the tourist limit to the sixtieth minute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(dialog).message.contains("游客体验时间已结束"))
        assertFalse(shadowOf(dialog).isCancelable)
        // The dialog can't be cancelled, so its positive button is the only way out that is shown,
        // and pressing it is expected to finish the game activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(game.isFinishing)
    }

    @Test
    fun realNameAuthBeforeInitAnswersSdkNotInit() {
        // An empty client id leaves the SDK uninitialised.
        start(clientId = "")
        NewSdkPlay.realNameAuth(game, "41", realName)
        assertEquals(listOf(NewSdkPlay.initService.SDK_NOT_INIT), answers)
    }

    @Test
    fun holidayIsAWeekendOrAListedDayAndAFailedRequestFails() {
        start()
        val legal = mutableListOf<Boolean>()
        val callback = object : HolidayCheckCallback {
            override fun success(holidayResult: HolidayResult) { legal += holidayResult.isLegal }
            override fun fail(code: String, message: String) { answers += code }
        }
        // 2026-12-14 is a Monday and plusDays(5) below gives Saturday 2026-12-19, so the three
        // calls expect weekday false, listed holiday true and weekend true.
        val monday = LocalDate.of(2026, 12, 14)
        stub.today = { monday }
        NewSdkPlay.holidayCheck(callback)
        stub.holidays += monday
        NewSdkPlay.holidayCheck(callback)
        stub.today = { monday.plusDays(5) }
        NewSdkPlay.holidayCheck(callback)
        assertEquals(listOf(false, true, true), legal)
        stub.close()
        NewSdkPlay.holidayCheck(callback)
        assertEquals(listOf("-10000"), answers)
    }

    @Test
    fun userAgeFromTheRecordOrMinusOne() {
        loggedIn("13700000001", 41)
        assertEquals(-1, NewSdkPlay.antiAddictionServiceNew.userAge)
        stub.realNameRecords["41"] = idNumberBorn(LocalDate.now().minusYears(15).minusDays(1))
        assertEquals(15, NewSdkPlay.antiAddictionServiceNew.userAge)
    }
}
