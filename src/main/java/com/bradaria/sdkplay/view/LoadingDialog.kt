package com.bradaria.sdkplay.view

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.TextView

/** One waiting dialog at a time, over the given activity, with a text that can change. */
object LoadingDialog {
    private var dialog: Dialog? = null
    private var textView: TextView? = null

    fun show(activity: Activity?, text: String) {
        close()
        val view = TextView(activity ?: return).apply { this.text = text; setPadding(48, 48, 48, 48) }
        textView = view
        dialog = Dialog(activity).apply { setContentView(view); setCancelable(false); show() }
    }

    fun setText(text: String) {
        textView?.text = text
    }

    fun getView(): View? = textView

    fun close() {
        dialog?.dismiss()
        dialog = null
        textView = null
    }
}
