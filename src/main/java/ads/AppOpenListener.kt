/*
 * Adds a load notice to the shown-ad callbacks, for app-open ads.
 */
package ads

interface AppOpenListener : AdEventListener {
    fun onAdLoaded(ad: LoadedAd)
}
