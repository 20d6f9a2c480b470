/*
 * Builds the login screen from SdkActivity's helpers and wires each button to a LoginService call.
 * The login, register and change-password buttons read the field texts at the moment of the click.
 * The 游客登录 button is added only if getTouristLogin() is true when the screen is created.
 */
package com.bradaria.sdkplay.activity

import android.os.Bundle
import com.bradaria.sdkplay.view.LoadingDialog
import java.util.UUID

/** The login screen: phone, password and verify code, with the login server's account calls. */
class LoginActivity : SdkActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val phone = field("手机号")
        val password = field("密码", password = true)
        val code = field("验证码")
        codeButton(phone)
        button("登录") {
            // The source is set before login is called, so the login runs under Simba.
            loginService.setLoginSource("Simba")
            LoadingDialog.show(this, "正在登录")
            loginService.login(phone.text.toString(), password.text.toString())
        }
        button("注册") { loginService.register(phone.text.toString(), password.text.toString(), code.text.toString()) }
        button("修改密码") { loginService.changePassword(phone.text.toString(), password.text.toString(), code.text.toString()) }
        if (loginService.getTouristLogin()) {
            button("游客登录") {
                loginService.setLoginSource("Guest")
                // Registers a fresh guest with a time-based name and a random password.
                loginService.guestRegister("guest" + System.currentTimeMillis(), UUID.randomUUID().toString())
            }
        }
    }
}
