/*
 * Keeps the application context and the most recently resumed activity, and passes resume and
 * destroy events to the consent platform when one exists. currentContext prefers the activity and
 * falls back to the application context. It is null before SdkServices.setup has set that context.
 */
package com.velvovik.internal.services

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import weakref.weakReference

/**
 * Tracks the app's resumed activity and hands it to the running consent platform.
 */
class AppState : Application.ActivityLifecycleCallbacks {
    lateinit var context: Context

    var activity: Activity? by weakReference(null)

    fun currentActivity() = activity

    /**
     * The isInitialized check keeps a read before setup from throwing on the lateinit property.
     */
    fun currentContext(): Context? = activity ?: if (::context.isInitialized) context else null

    /**
     * Each resume replaces the tracked activity, so with two activities the last one resumed is
     * current.
     */
    override fun onActivityResumed(activity: Activity) {
        this.activity = activity
        SdkServices.consentManager().getPlatform()?.attachActivity(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        // The identity check keeps another activity's destruction from clearing the current one.
        if (this.activity === activity) this.activity = null
        // The platform hears of every destroyed activity, tracked or not.
        SdkServices.consentManager().getPlatform()?.onActivityDestroyed(activity)
    }

    /**
     * The remaining lifecycle events need no handling.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
