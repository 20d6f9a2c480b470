/*
 * Delegates to MessageDialog.InitDialog, passing forced through and fixing the title to 游客提示;
 * IceAntiAddictionTimer shows it forced.
 */
package com.bradaria.antiaddiction.view

import android.app.Activity
import android.app.AlertDialog

/** MessageDialog with the tourist's title. */
object GuestMessageDialog {
    fun InitDialog(activity: Activity, message: String, forced: Boolean): AlertDialog =
            MessageDialog.InitDialog(activity, message, forced, "游客提示")
}
