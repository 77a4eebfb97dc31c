// Stand-in for the FairBid ads SDK: a request fills its placement at once, and showing an
// available placement on a live activity shows and hides it, using it up.
package com.fyber.fairbid.ads

import android.app.Activity
import android.util.Log
import com.fyber.fairbid.ads.interstitial.InterstitialListener
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object Interstitial {
    private val available = ConcurrentHashMap.newKeySet<String>()
    private var listener: InterstitialListener? = null

    @JvmStatic fun setInterstitialListener(interstitialListener: InterstitialListener) {
        listener = interstitialListener
    }

    @JvmStatic fun disableAutoRequesting(placementId: String) {}

    @JvmStatic fun request(placementId: String) {
        listener?.onRequestStart(placementId, UUID.randomUUID().toString())
        available.add(placementId)
        Log.i("FairBid", "$placementId filled")
        listener?.onAvailable(placementId)
    }

    @JvmStatic fun isAvailable(placementId: String) = placementId in available

    @JvmStatic fun show(placementId: String, activity: Activity) {
        val impression = ImpressionData("stand-in", """{"placement_id":"$placementId"}""")
        if (activity.isFinishing) {
            listener?.onShowFailure(placementId, impression)
        } else if (available.remove(placementId)) {
            Log.i("FairBid", "showing $placementId")
            listener?.onShow(placementId, impression)
            listener?.onHide(placementId)
        }
    }
}
