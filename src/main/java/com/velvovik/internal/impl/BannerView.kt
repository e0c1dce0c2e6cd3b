/*
 * A FrameLayout for banner content. setContent remembers the content and makes its view the only
 * child, findFallbackContent returns the content set last (null before any), and notifyLoaded
 * forwards to the listener when one is set. The companion methods reach the private field.
 */
package com.velvovik.internal.impl

import android.content.Context
import android.widget.FrameLayout
import com.velvovik.internal.content.AdContent

class BannerView(context: Context) : FrameLayout(context) {
    var adListener: AdViewListener? = null

    // The content set last, shown again when a load brings none
    private var content: AdContent? = null

    fun notifyLoaded() {
        adListener?.onAdViewLoaded(this)
    }

    companion object {
        fun findFallbackContent(view: BannerView): AdContent? = view.content

        fun setContent(view: BannerView, content: AdContent) {
            view.content = content
            content.bindTo(view)
        }
    }
}
