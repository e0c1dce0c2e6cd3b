/*
 * Logs an error as one ERROR entry holding the message, the detail and the stack trace.
 * throwInDebugMode does the same, then rethrows only while the SdkServices debug flag is on;
 * otherwise the caller carries on after the log.
 */
package com.velvovik.internal

import android.util.Log
import com.velvovik.internal.services.SdkServices

object ErrorLogger {
    fun log(error: Throwable, message: String, tag: String, detail: Any?) {
        // The detail is joined by string conversion, so a null detail prints as "null".
        Log.println(Log.ERROR, tag, message + detail + "\n" + Log.getStackTraceString(error))
    }

    /**
     * Logs, then rethrows the error in debug mode only.
     */
    fun throwInDebugMode(error: Throwable, message: String, tag: String, detail: Any?) {
        log(error, message, tag, detail)
        if (SdkServices.isDebugMode()) throw error
    }
}
