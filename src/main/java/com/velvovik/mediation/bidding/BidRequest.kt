/*
 * Builds a bid request into a JSONStringer from the caller's context, session and price. Every
 * write method takes a stringer and returns one, so calls can chain. buildRequest starts from an
 * auction type, and formatBidPrice gives the price as text.
 */
package com.velvovik.mediation.bidding

import android.content.Context
import ads.Session
import org.json.JSONStringer

interface BidRequest {
    fun getContext(): Context

    fun getSession(): Session

    fun getPrice(): Double

    fun formatBidPrice(): String

    fun buildRequest(auctionType: Int): JSONStringer

    fun writeApp(id: String, publisherId: String, source: JSONStringer): JSONStringer

    fun writeImp(placementId: String, netName: String?, netVersion: String?, source: JSONStringer): JSONStringer

    fun closeImp(source: JSONStringer): JSONStringer

    fun writeScreenSize(source: JSONStringer): JSONStringer

    fun writeUserObject(source: JSONStringer, vararg ext: Pair<String, Any?>): JSONStringer
}
