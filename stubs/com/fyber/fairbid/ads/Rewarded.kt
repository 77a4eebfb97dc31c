// Stand-in for the FairBid ads SDK: rewarded placements are never requested here.
package com.fyber.fairbid.ads

object Rewarded {
    @JvmStatic fun disableAutoRequesting(placementId: String) {}
}
