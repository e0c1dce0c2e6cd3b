/*
 * Carries the outcome of one bidding auction to ad units and reports the win through a BidHandler.
 * The notice is bound to at most one unit, treated as the winner. sendLoss hands the same notice
 * to every other cached unit. A response, or a failed delivery to the winner, leads to onWin,
 * which calls handler.notifyWin for that unit once isValid() passes.
 */
package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.services.BidResponse
import com.velvovik.internal.services.SdkServices
import com.velvovik.mediation.bidding.BaseBidNotice
import com.velvovik.mediation.bidding.BiddingAdUnit
import org.json.JSONObject

class BidNotice(
    private val handler: BidHandler,
    private val unit: BiddingAdUnit?,
    rank: Int,
    price: Double,
    network: String
) : BaseBidNotice(rank, price, network) {

    override fun onWin(json: JSONObject?) {
        if (isValid()) unit?.let {
            if (SdkServices.isDebugEnabled()) Log.println(
                Log.VERBOSE, "CAS.AI",
                handler.tag() + " [" + it.networkInfo.identifier + "] Response Win notice"
            )
            handler.notifyWin(it)
        }
    }

    fun sendNotice(unit: BiddingAdUnit) {
        try {
            unit.sendNotice(this)
        } catch (e: Throwable) {
            Log.println(
                Log.WARN, "CAS.AI",
                handler.tag() + " [" + unit.networkInfo.identifier + "] Send notice failed: $e"
            )
            // For the winning unit, fall back to the win handling without a response body
            if (unit == this.unit) onWin(null)
        }
    }

    override fun onResponse(response: BidResponse) {
        // A missing body is replaced by a JSON object holding the error text and status code, so
        // onWin always receives a non-null object here.
        onWin(response.body
            ?: JSONObject().put("error", response.error.toString()).put("code", response.code))
    }

    fun sendLoss(units: Array<out BiddingAdUnit>) {
        val builder = StringBuilder("Send Loss notice, clearing price ")
        builder.append(SdkServices.formatForPrice.format(clearingPrice()))
        builder.append(":")
        for (adUnit in units) {
            // The bound winner is skipped, so the fallback in sendNotice never triggers from this
            // loop, and units without a cached ad get no notice.
            if (adUnit != unit && adUnit.isAdCached) {
                builder.append(" ").append(adUnit.network)
                sendNotice(adUnit)
            }
        }
        if (SdkServices.isDebugEnabled())
            Log.println(Log.VERBOSE, "CAS.AI", handler.tag() + ": " + builder.toString())
    }
}
