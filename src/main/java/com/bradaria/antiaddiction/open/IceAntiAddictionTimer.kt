package com.bradaria.antiaddiction.open

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.bradaria.antiaddiction.view.GuestMessageDialog

/** Counts a tourist's play time on the main looper and ends it when the tourist's hour is used up. */
class IceAntiAddictionTimer(private val activity: Activity, userId: String, isTourist: Boolean, private var playedSeconds: Int) {
    private val handler = Handler(Looper.getMainLooper())

    fun start() {
        handler.postDelayed(object : Runnable {
            override fun run() {
                playedSeconds++
                if (playedSeconds < TOURIST_SECONDS) {
                    handler.postDelayed(this, 1000)
                } else {
                    GuestMessageDialog.InitDialog(activity, "您的游客体验时间已结束，请实名认证后继续游戏。", true).show()
                }
            }
        }, 1000)
    }

    companion object {
        const val TOURIST_SECONDS = 3600
    }
}
