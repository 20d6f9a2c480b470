package com.bradaria.sdkplay.activity

import android.os.Bundle

/** Binds the tourist account to a phone: phone, password and verify code. */
class BindGuestActivity : SdkActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val phone = field("手机号")
        val password = field("密码", password = true)
        val code = field("验证码")
        codeButton(phone)
        button("绑定") { loginService.guestBindRegister(phone.text.toString(), password.text.toString(), code.text.toString()) }
    }
}
