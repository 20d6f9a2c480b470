package com.bradaria.newsdkplay

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.bradaria.newsdkplay.app.ExceptionHandler
import com.bradaria.newsdkplay.app.LoginCallback
import com.bradaria.newsdkplay.app.NewSdkPlay
import com.bradaria.newsdkplay.services.UserResult
import com.bradaria.sdkplay.activity.LoginActivity
import com.bradaria.sdkplay.view.LoadingDialog
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.BackendStandIn

/** Starts the backends' stand-in and the SDK in a game's activity, and works the SDK's screens. */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTest {
    val stub = BackendStandIn()
    lateinit var game: Activity
    val login = Answers()

    class Answers : LoginCallback {
        val users = mutableListOf<UserResult>()
        val fails = mutableListOf<String>()
        override fun success(code: String, userResult: UserResult) { users += userResult }
        override fun fail(code: String, message: String) { fails += code }
    }

    @After
    fun stop() {
        LoadingDialog.close()
        stub.close()
    }

    /** Sets the game's meta-data, then inits the SDK from a new game activity. */
    fun start(clientId: String = "game-1", vararg flags: String) {
        setMetaData(clientId, *flags)
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        NewSdkPlay.init(game, object : ExceptionHandler {
            override fun handle(ex: Exception) = throw ex
        })
    }

    /** The game's meta-data, as its manifest would give it, with the four hosts pointed at the stand-in. */
    fun setMetaData(clientId: String, vararg flags: String) {
        val app = RuntimeEnvironment.getApplication()
        val meta = Bundle()
        meta.putString("client_id", clientId)
        meta.putString("client_secret", "secret-1")
        listOf("login_host", "pay_host", "realname_host", "anti_addiction_host").forEach { meta.putString(it, stub.url) }
        meta.putString("appId_bs", "app-1")
        meta.putInt("bizId_bs", 1)
        flags.forEach { meta.putBoolean(it, true) }
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData = meta
    }

    /** The SDK screen that the activity started last, created and shown. */
    inline fun <reified T : Activity> opened(from: Activity = game): T {
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(from).nextStartedActivity
        assertNotNull("no screen was opened", intent)
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    fun Activity.fill(hint: String, text: String) = views().filterIsInstance<EditText>().first { it.hint == hint }.setText(text)

    fun Activity.press(text: String) = views().filterIsInstance<Button>().first { it.text == text }.performClick()

    fun Activity.views(): List<View> = (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup)
            .let { column -> (0 until column.childCount).map { column.getChildAt(it) } }

    fun Activity.sendCode(phone: String): String {
        fill(views().filterIsInstance<EditText>().first().hint.toString(), phone)
        press("获取验证码")
        return stub.codes.getValue(phone)
    }

    /** Registers and logs in a phone account through the login screen. */
    fun registerThroughScreen(phone: String, password: String) {
        NewSdkPlay.loginService.loginWithUI(game, login)
        val screen = opened<LoginActivity>()
        screen.fill("验证码", screen.sendCode(phone))
        screen.fill("密码", password)
        screen.press("注册")
    }

    /** Opens the login screen and logs in there with the phone and password. */
    fun logInOnScreen(phone: String, password: String): LoginActivity {
        NewSdkPlay.loginService.loginWithUI(game, login)
        val screen = opened<LoginActivity>()
        screen.fill("手机号", phone)
        screen.fill("密码", password)
        screen.press("登录")
        return screen
    }

    /** Starts the SDK with the game's flags and logs in a phone account that the stand-in holds. */
    fun loggedIn(phone: String, id: Long, vararg flags: String) {
        stub.accounts[phone] = BackendStandIn.Account(id, phone, "pw", "Simba")
        start("game-1", *flags)
        logInOnScreen(phone, "pw")
    }

    /** Lets a coroutine's delay pass, then runs what it posted to the main thread. */
    fun waitOnMain(millis: Long) {
        Thread.sleep(millis)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs what the SDK's requests post to the main thread until the condition holds, for ten seconds at most. */
    fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < end) waitOnMain(10)
    }
}
