package com.bradaria.newsdkplay

import com.bradaria.newsdkplay.app.BindGuestCallback
import com.bradaria.newsdkplay.app.GetNewTokenCallBack
import com.bradaria.newsdkplay.app.NewSdkPlay
import com.bradaria.newsdkplay.services.LocalStorageService
import com.bradaria.newsdkplay.services.TokenResult
import com.bradaria.sdkplay.activity.BindGuestActivity
import com.bradaria.sdkplay.activity.LoginActivity
import com.bradaria.sdkplay.activity.ModifyBindEnsureActivity
import com.bradaria.sdkplay.net.Callback
import com.bradaria.sdkplay.view.LoadingDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.BackendStandIn

class AccountJobsTest : SdkTest() {
    /**
     * Read on each use, so it follows the LoginService that a new init builds.
     */
    private val loginService get() = NewSdkPlay.loginService

    @Test
    fun switchAccountLogsAnotherAccountIn() {
        loggedIn("13900000001", 21)
        stub.accounts["13900000002"] = BackendStandIn.Account(22, "13900000002", "pw2", "Simba")
        val other = Answers()
        loginService.switchAccount(game, other)
        val screen = opened<LoginActivity>()
        screen.fill("手机号", "13900000002")
        screen.fill("密码", "pw2")
        screen.press("登录")
        // single() fails on zero or on several answers, so exactly one login must reach other.
        assertEquals("22", other.users.single().userId)
    }

    @Test
    fun clickDuringAutoLoginOffersTheSwitchDialog() {
        loggedIn("13900000001", 21)
        start()
        val again = Answers()
        loginService.loginWithUI(game, again)
        // getView is null unless LoadingDialog.show ran, so the !! also checks that the auto-login
        // put up the loading dialog.
        LoadingDialog.getView()!!.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // SwitchAccountDialog shows "当前账号：" plus the stored userName, which here is the phone.
        assertTrue(shadowOf(dialog).message.contains("13900000001"))
        // The positive button starts LoginActivity, which the next line expects.
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        opened<LoginActivity>()
        waitOnMain(3000)
        // After three seconds on the main looper, the test expects the pending auto-login to have
        // delivered nothing to again.
        assertTrue(again.users.isEmpty())
    }

    @Test
    fun touristAccountIsBoundToAPhone() {
        start("game-1", "tourist_login")
        loginService.loginWithUI(game, login)
        // The 游客登录 button exists only when getTouristLogin() is true at creation, which this
        // test's start arguments must arrange.
        opened<LoginActivity>().press("游客登录")
        val guestId = login.users.single().userId
        // BindGuestCallback has no members; the bound account's login arrives at the login answers
        // instead.
        loginService.bindGuestUser(game, object : BindGuestCallback {})
        val screen = opened<BindGuestActivity>()
        screen.fill("密码", "bound")
        screen.fill("验证码", screen.sendCode("13900000003"))
        screen.press("绑定")
        // The bound login arrives as a further user, with the subject "Simba_" followed by the
        // guest's userId.
        assertEquals("Simba_$guestId", login.users.last().subject)
        assertFalse(loginService.isTouristMode())
        assertEquals("bound", stub.accounts.getValue("13900000003").password)
    }

    @Test
    fun bindRefusesAWrongCodeAndAUsedPhone() {
        loggedIn("13900000001", 21)
        loginService.bindGuestUser(game, object : BindGuestCallback {})
        val screen = opened<BindGuestActivity>()
        screen.fill("密码", "pw")
        // Appending a digit makes the sent code wrong, so the first refusal is for the code.
        screen.fill("验证码", screen.sendCode("13900000004") + "0")
        screen.press("绑定")
        assertEquals("验证码错误或失效", ShadowToast.getTextOfLatestToast())
        // 13900000001 is the phone that is already logged in, so a correct code now meets the
        // used-phone refusal.
        screen.fill("验证码", screen.sendCode("13900000001"))
        screen.press("绑定")
        assertEquals("手机号已被使用", ShadowToast.getTextOfLatestToast())
        // Neither refusal produced a login answer; only the first login's user is there.
        assertEquals(1, login.users.size)
    }

    @Test
    fun phoneIsRebound() {
        loggedIn("13900000001", 21)
        loginService.sendVerifyCode("13900000001", object : Callback<Any> {
            override fun success(code: String, result: Any) = assertEquals("200", code)
        })
        loginService.checkVerifyCode("13900000001", stub.codes.getValue("13900000001"), game)
        val screen = opened<ModifyBindEnsureActivity>()
        screen.fill("验证码", screen.sendCode("13900000005"))
        screen.press("确认换绑")
        assertEquals("换绑成功", ShadowToast.getTextOfLatestToast())
        // Account 21 is now filed under the new phone.
        assertEquals(21L, stub.accounts.getValue("13900000005").id)
        // A fresh LocalStorageService reads the saved state, so this checks that the new phone was
        // stored and not only held in memory.
        assertEquals("13900000005", LocalStorageService(game).loginServiceState.userName)
    }

    @Test
    fun rebindRefusesAWrongOldCodeAndAUsedPhone() {
        loggedIn("13900000001", 21)
        stub.accounts["13900000006"] = BackendStandIn.Account(26, "13900000006", "pw", "Simba")
        loginService.checkVerifyCode("13900000001", "000000", game)
        // No code has been set for this phone yet, so "000000" is refused with 10003.
        assertEquals("10003", login.fails.last())
        stub.codes["13900000001"] = "123456"
        loginService.checkVerifyCode("13900000001", "123456", game)
        val screen = opened<ModifyBindEnsureActivity>()
        screen.fill("验证码", screen.sendCode("13900000006"))
        screen.press("确认换绑")
        assertEquals("10002", login.fails.last())
        // The refused rebind left the old phone's account where it was.
        assertTrue(stub.accounts.containsKey("13900000001"))
    }

    @Test
    fun newTokensOrTheServersStatus() {
        loggedIn("13900000001", 21)
        val answers = mutableListOf<String>()
        val callback = object : GetNewTokenCallBack {
            override fun success(tokenResult: TokenResult) { answers += tokenResult.refreshToken }
            override fun fail(code: String, message: String) { answers += code }
        }
        val old = login.users.single().refreshToken
        loginService.getNewToken(old, callback)
        loginService.getNewToken(old, callback)
        assertTrue(answers[0] != old && answers[0].isNotEmpty())
        // The same old refresh token is used twice: the first call gets a new, non-empty token,
        // and the second is refused, with HTTP status 401 passed on as the code.
        assertEquals("401", answers[1])
    }

    @Test
    fun thirdPartyLoginCompletesAndLogsInByItselfAfterANewInit() {
        val account = BackendStandIn.Account(31, "qq-open-1", "", "QQ")
        // The account is keyed by its platform id, not by a phone.
        stub.accounts[account.platformId] = account
        val tokens = stub.tokens(account)
        start()
        loginService.loginWithUI(game, login)
        loginService.onLoginSuccess("QQ_31", tokens.getString("accessToken"), tokens.getString("refreshToken"),
                tokens.getJSONObject("serviceTokens").toString(), "QQ")
        loginService.thirdPartLoginSuccess("qq-open-1")
        // The reported userId is the platform id passed to thirdPartLoginSuccess.
        assertEquals("qq-open-1", login.users.single().userId)
        start()
        val again = Answers()
        loginService.loginWithUI(game, again)
        // After the second start, loginWithUI must log in by itself within three seconds, with no
        // screen pressed.
        waitOnMain(3000)
        assertEquals("qq-open-1", again.users.single().userId)
    }
}
