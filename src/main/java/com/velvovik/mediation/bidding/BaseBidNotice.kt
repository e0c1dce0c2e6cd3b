/*
 * A bid outcome for one network: rank, price and name, with win and response hooks. Only a price
 * above zero is valid, and the price itself is the clearing price, so 0.0 is invalid.
 */
package com.velvovik.mediation.bidding

import com.velvovik.internal.services.BidResponse
import org.json.JSONObject

abstract class BaseBidNotice(val rank: Int, val price: Double, val network: String) {
    abstract fun onWin(json: JSONObject?)

    abstract fun onResponse(response: BidResponse)

    fun isValid() = price > 0

    fun clearingPrice() = price
}
