/*
 * Wraps a view and makes it a banner's only child when bound.
 */
package com.velvovik.internal.content

import android.view.View
import com.velvovik.internal.impl.BannerView

class AdContent(val view: View) {
    fun bindTo(banner: BannerView) {
        banner.removeAllViews()
        banner.addView(view)
    }
}
