/*
 * Holds the identifier of a mediated network.
 */
package com.velvovik.mediation.bidding

class NetworkInfo(val identifier: String)
