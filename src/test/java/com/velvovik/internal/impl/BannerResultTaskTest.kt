/*
 * Checks BannerResultTask, run on the UI thread, against a BannerView whose listener records loads
 * and failures. A successful result adds the content's view and reports loaded, an error result
 * reports its code, and fallback content, once set, stays in place. Each assertion follows its
 * call with no draining, so the task must already have run when runOnUiThread returns.
 */
package com.velvovik.internal.impl

import android.view.View
import com.velvovik.internal.content.AdContent
import com.velvovik.sdk.base.ThreadExecutor
import ads.AdError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BannerResultTaskTest {
    private val context = RuntimeEnvironment.getApplication()
    private val banner = BannerView(context)
    private val events = ArrayList<String>()

    init {
        banner.adListener = object : AdViewListener {
            override fun onAdViewLoaded(view: BannerView) { events.add("loaded") }
            override fun onAdFailedToLoad(view: BannerView, error: AdError) { events.add("failed ${error.code}") }
        }
    }

    private fun content() = AdContent(View(context))

    @Test
    fun deliversContentLoadFailureAndFallback() {
        val loaded = content()
        ThreadExecutor.runOnUiThread(BannerResultTask(banner, loaded, AdError(0), success = true))
        assertSame(loaded.view, banner.getChildAt(0))
        ThreadExecutor.runOnUiThread(BannerResultTask(banner, error = AdError(6)))
        assertEquals(listOf("loaded", "failed 6"), events)

        val fallback = content()
        ThreadExecutor.runOnUiThread(BannerResultTask(banner, fallbackContent = fallback))
        assertSame(fallback, BannerView.findFallbackContent(banner))
        // With fallback content set, later content neither replaces the single child nor reports
        // an event.
        ThreadExecutor.runOnUiThread(BannerResultTask(banner, content()))
        assertSame(fallback.view, banner.getChildAt(0))
        assertEquals(1, banner.childCount)
        assertEquals(2, events.size)
    }
}
