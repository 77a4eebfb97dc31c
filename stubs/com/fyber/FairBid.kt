// Stand-in for the FairBid ads SDK, which no registry serves: starting it only records the app id.
package com.fyber

import android.app.Activity
import android.util.Log

class FairBid private constructor(private val appId: String) {
    fun disableAutoRequesting() = this

    fun start(activity: Activity) {
        Log.i("FairBid", "started for $appId in ${activity.javaClass.simpleName}")
    }

    companion object {
        @JvmStatic fun configureForAppId(appId: String) = FairBid(appId)
    }
}
