// Stand-in for the FairBid ads SDK, which no registry serves: starting it only records the app id.
// As with the SDK, it counts as started only in the process that started it.
package com.fyber

import android.app.Activity
import android.os.Process
import android.util.Log

class FairBid private constructor(private val appId: String) {
    fun disableAutoRequesting() = this

    fun start(activity: Activity) {
        startedInProcess = Process.myPid()
        Log.i("FairBid", "started for $appId in ${activity.javaClass.simpleName}")
    }

    companion object {
        private var startedInProcess: Int? = null

        @JvmStatic fun configureForAppId(appId: String) = FairBid(appId)

        @JvmStatic fun hasStarted() = startedInProcess == Process.myPid()
    }
}
