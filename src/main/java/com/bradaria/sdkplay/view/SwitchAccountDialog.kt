package com.bradaria.sdkplay.view

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import com.bradaria.newsdkplay.app.NewSdkPlay
import com.bradaria.sdkplay.activity.LoginActivity

/** Names the account being logged in and offers to log in with another one. */
object SwitchAccountDialog {
    fun InitDialog(activity: Activity): AlertDialog = AlertDialog.Builder(activity)
            .setMessage("当前账号：" + NewSdkPlay.loginService.loginState.userName)
            .setPositiveButton("切换账号") { _, _ -> activity.startActivity(Intent(activity, LoginActivity::class.java)) }
            .create()
}
