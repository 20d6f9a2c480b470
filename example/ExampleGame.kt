/*
 * The README's example: a game using the SDK, run under Robolectric. GameActivity plays the game's
 * part: init in onCreate, loginWithUI, then payWithUI, printing what the SDK answers. ExampleGame
 * starts the backends' stand-in, gives the game its meta-data and plays the player on the SDK's
 * screens. Run it with: mvn -B test -Dtest=ExampleGame
 */
package example

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import com.bradaria.newsdkplay.SdkTest
import com.bradaria.newsdkplay.app.ExceptionHandler
import com.bradaria.newsdkplay.app.LoginCallback
import com.bradaria.newsdkplay.app.NewSdkPlay
import com.bradaria.newsdkplay.app.PayCallback
import com.bradaria.newsdkplay.services.UserResult
import com.bradaria.sdkplay.activity.LoginActivity
import com.bradaria.sdkplay.open.info.PayInfo
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Plays the game's side: onCreate runs init and then loginWithUI, a successful login calls
 * buyGold, and buyGold starts payWithUI.
 */
class GameActivity : Activity() {
    /**
     * Stays null until one of the two PayCallback methods runs. Both set it, so the test's last
     * wait ends on a paid answer or on a refusal.
     */
    var payAnswer: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before loginService is used, because loginService is lateinit and only init
        // assigns it.
        NewSdkPlay.init(this, object : ExceptionHandler {
            override fun handle(ex: Exception) = ex.printStackTrace()
        })
        NewSdkPlay.loginService.loginWithUI(this, object : LoginCallback {
            override fun success(code: String, userResult: UserResult) {
                println("game: logged in, code $code, userId ${userResult.userId}, subject ${userResult.subject}")
                // Paying starts only after a successful login; a failed login prints and buys
                // nothing.
                buyGold()
            }

            override fun fail(code: String, message: String) = println("game: login failed, $code $message")
        })
    }

    private fun buyGold() = NewSdkPlay.payService.payWithUI(this, PayInfo("gold-60", "60金币", "6.00", "level-3"), object : PayCallback {
        // also stores the very string that is printed, so payAnswer holds the same text as the
        // output.
        override fun success(code: String, orderId: String) = println("game: paid, code $code, order $orderId".also { payAnswer = it })
        override fun fail(code: String, message: String) = println("game: not paid, $code $message".also { payAnswer = it })
    })
}

class ExampleGame : SdkTest() {
    @Test
    fun play() {
        // Must run before the activity is built, because setup() runs GameActivity.onCreate, whose
        // init reads the meta-data.
        setMetaData("example-game")
        // setup() drives the activity through its lifecycle, so init and loginWithUI have run when
        // it returns; game is the activity that the base class's helpers use.
        game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        val screen = opened<LoginActivity>()
        println("player: registers on the SDK's login screen")
        // The code returned here is typed into the 验证码 field below, so registration passes the
        // code check.
        val code = screen.sendCode("13500000001")
        screen.fill("密码", "secret")
        screen.fill("验证码", code)
        screen.press("注册")
        // Item 0 of the channel list built in PayWithUICallback.onPass is always 支付宝, the only
        // entry added unconditionally.
        println("player: picks " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items[0])
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        // Picking an item places the order on a coroutine, and the 我已支付 dialog shows only once the
        // answer is back on the main thread, so the test idles until then.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog().isShowing }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // payAnswer is set by either pay callback after queryPaid's request returns.
        idleUntil { (game as GameActivity).payAnswer != null }
    }
}
