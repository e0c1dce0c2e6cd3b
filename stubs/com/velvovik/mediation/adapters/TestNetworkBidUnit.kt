// Stand-in for a bidding network's ad unit, an ad service that is not rebuilt here: it builds the
// OpenRTB request through the SDK, bids above the request's floor and answers its win notice.
package com.velvovik.mediation.adapters

import com.velvovik.internal.services.BidResponse
import com.velvovik.mediation.bidding.BaseBidNotice
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.bidding.BiddingAdUnit
import com.velvovik.mediation.bidding.NetworkInfo
import org.json.JSONObject
import kotlin.math.round

class TestNetworkBidUnit(
    network: String,
    private val placementId: String
) : BiddingAdUnit(network, NetworkInfo(network)) {

    var request: JSONObject? = null
        private set

    // The bid in USD, 0 for no bid
    var bid = 0.0
        private set

    override val isAdCached: Boolean
        get() = bid > 0

    override fun startBid(request: BidRequest) {
        val source = request.buildRequest(1)
        request.writeApp(placementId, "", source).endObject()
        request.writeImp(placementId, network, "1.0", source)
        request.writeScreenSize(source.key("banner").`object`()).endObject()
        request.closeImp(source)
        request.writeUserObject(source).endObject()
        val json = JSONObject(source.endObject().toString())
        this.request = json
        val floor = json.getJSONArray("imp").getJSONObject(0).getDouble("bidfloor")
        bid = round(floor * 120) / 100
    }

    override fun sendNotice(notice: BaseBidNotice) {
        // A loss notice needs no answer
        if (notice.network != network) return
        val body = JSONObject().put("id", getRequestId()).put("price", notice.clearingPrice())
        notice.onResponse(BidResponse(body, null, 200))
    }
}
