package com.bradaria.antiaddiction.view

import android.app.Activity
import android.app.AlertDialog

/** A message with one button: forced, it can't be cancelled and the button finishes the activity. */
object MessageDialog {
    fun InitDialog(activity: Activity, message: String, forced: Boolean, title: String = "提示"): AlertDialog =
            AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(!forced)
                    .setPositiveButton("确定") { dialog, _ -> if (forced) activity.finish() else dialog.dismiss() }
                    .create()
}
