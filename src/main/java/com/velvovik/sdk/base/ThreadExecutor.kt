/*
 * Runs tasks through a main-thread handler or one background thread. runOnUiThread runs a task
 * inline when already on the main thread and posts it otherwise. runAsync always posts, so from
 * the main thread the task runs after the current one finishes. schedule posts after a delay in
 * milliseconds.
 */
package com.velvovik.sdk.base

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

object ThreadExecutor {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread, so background tasks run one at a time in submission order.
     */
    private val background = Executors.newSingleThreadExecutor()

    /**
     * Runs at once on the main thread, else posts to it.
     */
    fun runOnUiThread(task: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) task.run() else mainHandler.post(task)
    }

    fun runOnMain(task: Runnable) = runOnUiThread(task)

    fun runAsync(task: Runnable) {
        mainHandler.post(task)
    }

    fun runOnBackground(task: Runnable) {
        background.execute(task)
    }

    fun schedule(delayMs: Long, task: Runnable) {
        mainHandler.postDelayed(task, delayMs)
    }
}
