/*
 * Helpers for the Robolectric tests: one rewrites the app's manifest meta-data, and the other runs
 * queued SDK work so that tests can assert on its results.
 */
package com.velvovik.internal

import android.content.Context
import android.os.Bundle
import android.os.Looper
import com.velvovik.sdk.base.ThreadExecutor
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf

/**
 * Sets or removes the Google Ads APPLICATION_ID meta-data of the app's manifest.
 */
fun setAppId(context: Context, present: Boolean) {
    // The new Bundle replaces all existing meta-data, and when present is false it stays empty.
    shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
        .applicationInfo!!.metaData = Bundle().apply {
        if (present) putString("com.google.android.gms.ads.APPLICATION_ID", "ca-app-pub-3940256099942544~3347511713")
    }
}

/**
 * Runs what the SDK left on its background executor and on the main looper.
 */
fun drain() {
    // Three rounds let work that passes between the background executor and the main looper
    // finish. A latch that never opens times out after 5 seconds without failing the test.
    repeat(3) {
        val done = CountDownLatch(1)
        ThreadExecutor.runOnBackground { done.countDown() }
        done.await(5, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
