package project.me.app

import android.app.Service
import android.content.Intent
import project.me.ext.findUI

/** Checks once a minute, while it runs, whether the VPN time is up. */
class TimerV : Service() {
    private val check = object : Runnable {
        override fun run() {
            Uti.checkVpnTimeout()
            findUI.postDelayed(this, 60_000L)
        }
    }

    override fun onCreate() {
        super.onCreate()
        findUI.postDelayed(check, 60_000L)
    }

    override fun onDestroy() {
        findUI.removeCallbacks(check)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?) = null
}
