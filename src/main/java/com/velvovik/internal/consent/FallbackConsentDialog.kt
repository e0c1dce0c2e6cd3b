/*
 * Lays out a plain Dialog as a bottom sheet. Each time the dialog starts, its window is pinned to
 * the bottom, spans the full width and wraps its height, and it gets the stock dialog animation
 * when dismissWithAnimation is set. Behavior only stores the draggable flag and state that callers
 * set through behavior().
 */
package com.velvovik.internal.consent

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup

/**
 * A bottom sheet made of a plain Dialog, used when Material is absent.
 */
class FallbackConsentDialog(context: Context) : Dialog(context) {
    var dismissWithAnimation = false

    private val behavior = Behavior()

    fun behavior() = behavior

    override fun onStart() {
        // The window settings are applied on every start, so a change to dismissWithAnimation
        // takes effect the next time the dialog starts.
        super.onStart()
        // A dialog with no window is left unchanged.
        window?.run {
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            if (dismissWithAnimation) setWindowAnimations(android.R.style.Animation_Dialog)
        }
    }

    class Behavior {
        private var draggable = true

        // 3 expanded, 4 collapsed
        private var state = 4

        fun setDraggable(draggable: Boolean) {
            this.draggable = draggable
        }

        fun setState(state: Int) {
            this.state = state
        }
    }
}
