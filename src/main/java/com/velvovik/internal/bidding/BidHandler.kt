/*
 * Hooks an auction owner supplies: a log tag and a call naming the winning unit.
 */
package com.velvovik.internal.bidding

import com.velvovik.mediation.bidding.BiddingAdUnit

/**
 * Handed in by the caller that runs an auction.
 */
interface BidHandler {
    fun tag(): String

    fun notifyWin(unit: BiddingAdUnit)
}
