/*
 * One network's place in an auction: the requested flag, a request id (null until setRequestId),
 * the cached state, and hooks to start a bid and take its notice.
 */
package com.velvovik.mediation.bidding

abstract class BiddingAdUnit(val network: String, val networkInfo: NetworkInfo) {
    var isRequested = false

    private var requestId: String? = null

    abstract val isAdCached: Boolean

    fun getRequestId() = requestId

    fun setRequestId(id: String) {
        requestId = id
    }

    abstract fun startBid(request: BidRequest)

    abstract fun sendNotice(notice: BaseBidNotice)
}
