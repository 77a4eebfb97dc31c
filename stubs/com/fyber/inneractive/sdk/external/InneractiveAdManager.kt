// Stand-in for the FairBid ads SDK's ad manager: the settings are only accepted.
package com.fyber.inneractive.sdk.external

object InneractiveAdManager {
    @JvmStatic fun setLogLevel(level: Int) {}
    @JvmStatic fun setGdprConsent(wasConsented: Boolean) {}
    @JvmStatic fun currentAudienceIsAChild() {}
}
