/*
 * Builds the non-cancelable consent dialog, and supplies the factory that creates the UMP consent
 * platform. The Material bottom sheet is found and configured entirely by reflection, so it is
 * resolved only at runtime. Any failure falls back to FallbackConsentDialog with the same settings
 * and layout.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.app.Dialog
import android.content.Context
import androidx.annotation.DoNotInline
import com.velvovik.sdk.android.R

object ConsentDialogs {

    /**
     * Any Throwable from the reflective path, including a missing class or method, sends control
     * to the fallback. Both branches apply the same cancelable, animation, layout, draggable and
     * state settings.
     */
    fun createDialog(context: Activity): Dialog = try {
        createBottomSheet(context)
    } catch (e: Throwable) {
        FallbackConsentDialog(context).apply {
            setCancelable(false)
            dismissWithAnimation = true
            setContentView(R.layout.consent_dialog)
            behavior().setDraggable(false)
            // Expanded state
            behavior().setState(3)
        }
    }

    private fun createBottomSheet(activity: Activity): Dialog {
        // Resolved by name at runtime, so a ClassNotFoundException thrown here propagates to
        // createDialog's catch.
        val dialogClass = Class.forName("com.google.android.material.bottomsheet.BottomSheetDialog")
        val dialog = dialogClass.getConstructor(Context::class.java).newInstance(activity) as Dialog

        dialogClass.getMethod("setCancelable", Boolean::class.javaPrimitiveType).invoke(dialog, false)
        dialogClass.getMethod("setDismissWithAnimation", Boolean::class.javaPrimitiveType)
            .invoke(dialog, true)

        dialogClass.getMethod("setContentView", Int::class.javaPrimitiveType)
            .invoke(dialog, R.layout.consent_dialog)
        val behavior = dialogClass.getMethod("getBehavior").invoke(dialog)

        // Uses the runtime class of the returned behavior object, so getMethod can find its public
        // setters.
        val behaviorClass = behavior::class.java
        behaviorClass.getMethod("setDraggable", Boolean::class.javaPrimitiveType).invoke(behavior, false)
        // Expanded state
        behaviorClass.getMethod("setState", Int::class.javaPrimitiveType)
            .invoke(behavior, 3)

        return dialog
    }

    /**
     * Kept in its own method so the UMP class is touched only here; startFlow calls it inside a
     * try block, after the UMP class has loaded.
     */
    @DoNotInline
    fun createPlatform(context: Context): ConsentPlatform {
        return UmpConsentPlatform(context)
    }
}
