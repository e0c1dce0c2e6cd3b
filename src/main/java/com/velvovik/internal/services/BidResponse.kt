/*
 * Result of a bid call: a body and an error, either of which may be null, plus a status code.
 */
package com.velvovik.internal.services

import org.json.JSONObject

class BidResponse(val body: JSONObject?, val error: Throwable?, val code: Int)
