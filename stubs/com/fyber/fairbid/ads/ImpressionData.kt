// Stand-in for the FairBid ads SDK: what an ad impression reports.
package com.fyber.fairbid.ads

class ImpressionData(val renderingSdk: String, val jsonString: String)
