package com.bradaria.newsdkplay

import android.widget.TextView
import com.bradaria.newsdkplay.app.NewSdkPlay
import com.bradaria.newsdkplay.services.LocalStorageService
import com.bradaria.sdkplay.activity.LoginActivity
import com.bradaria.sdkplay.view.LoadingDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import stubs.BackendStandIn

class LoginJobsTest : SdkTest() {
    @Test
    fun phoneAccountLogsInFromTheLoginScreenAndIsSaved() {
        loggedIn("13800000001", 7)
        assertEquals("7", login.users.single().userId)
        assertEquals("Simba_7", login.users.single().subject)
        assertEquals("13800000001", LocalStorageService(game).loginServiceState.userName)
    }

    @Test
    fun wrongPasswordOpensTheScreenAgainAndAnyOtherRefusalIsAnswered() {
        stub.accounts["13800000001"] = BackendStandIn.Account(7, "13800000001", "pw", "Simba")
        start()
        logInOnScreen("13800000001", "wrong")
        assertEquals(listOf("10002"), login.fails)
        assertTrue(login.users.isEmpty())
        opened<LoginActivity>()
        logInOnScreen("13800000009", "pw")
        assertEquals(listOf("10002", "10001"), login.fails)
        assertNull(LoadingDialog.getView())
    }

    @Test
    fun registerWithTheSentCodeLogsIn() {
        start()
        registerThroughScreen("13800000002", "pw2")
        assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast())
        assertEquals("pw2", stub.accounts.getValue("13800000002").password)
        assertTrue(login.users.single().subject.startsWith("Simba_"))
    }

    @Test
    fun registerRefusesAWrongCodeAndAUsedPhone() {
        stub.accounts["13800000001"] = BackendStandIn.Account(7, "13800000001", "pw", "Simba")
        start()
        NewSdkPlay.loginService.loginWithUI(game, login)
        val screen = opened<LoginActivity>()
        screen.fill("验证码", screen.sendCode("13800000003") + "9")
        screen.fill("密码", "pw")
        screen.press("注册")
        screen.fill("验证码", screen.sendCode("13800000001"))
        screen.press("注册")
        assertEquals(listOf("10003", "10001"), login.fails)
        assertFalse(stub.accounts.containsKey("13800000003"))
    }

    @Test
    fun touristLoginOnlyWhenTheGameAllowsIt() {
        start()
        NewSdkPlay.loginService.loginWithUI(game, login)
        // Without the tourist_login flag, no view in the screen's column carries the tourist
        // button's text.
        assertTrue(opened<LoginActivity>().views().none { (it as TextView).text == "游客登录" })
        start("game-1", "tourist_login")
        NewSdkPlay.loginService.loginWithUI(game, login)
        opened<LoginActivity>().press("游客登录")
        assertTrue(NewSdkPlay.loginService.isTouristMode())
        // Subjects are source_id, so the Guest_ prefix shows the tourist account was registered
        // with source Guest.
        assertTrue(login.users.single().subject.startsWith("Guest_"))
    }

    @Test
    fun changePasswordThenLogsInWithIt() {
        stub.accounts["13800000001"] = BackendStandIn.Account(7, "13800000001", "old", "Simba")
        start()
        NewSdkPlay.loginService.loginWithUI(game, login)
        val screen = opened<LoginActivity>()
        // A code sent to an existing phone lets the password change go through, and the SDK is
        // then expected to log in with the new password.
        screen.fill("验证码", screen.sendCode("13800000001"))
        screen.fill("密码", "new")
        screen.press("修改密码")
        assertEquals("new", stub.accounts.getValue("13800000001").password)
        assertEquals("更改密码成功", ShadowToast.getTextOfLatestToast())
        assertEquals("7", login.users.single().userId)
    }

    @Test
    fun savedAccountLogsInByItselfAfterANewInit() {
        start()
        registerThroughScreen("13800000004", "pw4")
        // A second start rebuilds the game activity and inits again, while the saved login state
        // stays in place.
        start()
        val again = Answers()
        NewSdkPlay.loginService.loginWithUI(game, again)
        // With a saved account the loading dialog shows instead of the screen, and no answer comes
        // at once; after the 3000 ms wait the same user is expected.
        assertEquals("点击切换", (LoadingDialog.getView() as TextView).text)
        assertTrue(again.users.isEmpty())
        waitOnMain(3000)
        assertEquals(login.users.single().userId, again.users.single().userId)
    }

    @Test
    fun withoutClientIdLoginAnswersSdkNotInit() {
        start(clientId = "")
        NewSdkPlay.loginService.loginWithUI(game, login)
        assertEquals(listOf(NewSdkPlay.initService.SDK_NOT_INIT), login.fails)
    }

    @Test(expected = IllegalArgumentException::class)
    fun saveStateMapRefusesAnUnknownKey() {
        start()
        // Only known state keys are accepted; password isn't one, so the call is expected to
        // throw.
        LocalStorageService(game).saveStateMap(mapOf("password" to "x"))
    }
}
