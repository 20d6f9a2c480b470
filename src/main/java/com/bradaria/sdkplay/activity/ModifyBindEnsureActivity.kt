package com.bradaria.sdkplay.activity

import android.os.Bundle

/** After the old phone's code is checked: the new phone and its code move the account to it. */
class ModifyBindEnsureActivity : SdkActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val phone = field("新手机号")
        val code = field("验证码")
        codeButton(phone)
        button("确认换绑") { loginService.rebindPhoneNumber(loginService.getOldCode(), code.text.toString(), phone.text.toString()) }
    }
}
