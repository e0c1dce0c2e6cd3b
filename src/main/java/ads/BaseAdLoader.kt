/*
 * Base of an ad format that loads into a context, reports through a listener, shows on an activity
 * and tells whether an ad is ready.
 */
package ads

import android.app.Activity
import android.content.Context

abstract class BaseAdLoader {
    abstract val isAdReady: Boolean

    abstract fun load(context: Context, callback: AdLoadCallback)

    abstract fun setListener(listener: AdEventListener)

    abstract fun show(activity: Activity)
}
