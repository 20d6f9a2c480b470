package com.bradaria.sdkplay.activity

import android.app.Activity
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import com.bradaria.newsdkplay.app.NewSdkPlay
import com.bradaria.sdkplay.net.Callback

/** An SDK screen built in code: a column of fields and buttons, kept by SdkActivityManager while open. */
abstract class SdkActivity : Activity() {
    protected val loginService get() = NewSdkPlay.loginService
    private lateinit var column: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(column)
        NewSdkPlay.activityManager.addActivity(this)
    }

    override fun onDestroy() {
        NewSdkPlay.activityManager.removeActivity(this)
        super.onDestroy()
    }

    protected fun field(hint: String, password: Boolean = false): EditText = EditText(this).also {
        it.hint = hint
        if (password) it.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        column.addView(it)
    }

    protected fun button(text: String, onClick: () -> Unit): Button = Button(this).also {
        it.text = text
        it.setOnClickListener { onClick() }
        column.addView(it)
    }

    /** A button that has the login server send a code to the phone in the field, and shows its answer. */
    protected fun codeButton(phone: EditText) = button("获取验证码") {
        loginService.sendVerifyCode(phone.text.toString(), object : Callback<Any> {
            override fun success(code: String, result: Any) {
                Toast.makeText(this@SdkActivity, if (code == "200") "验证码已发送" else "验证码发送失败：$code", Toast.LENGTH_SHORT).show()
            }
        })
    }
}
