/*
 * Callbacks a shown ad reports through: error text, display, hiding and closing.
 */
package ads

interface AdEventListener {
    fun onAdError(message: String)

    fun onAdDisplayed(ad: LoadedAd)

    fun onAdHidden()

    fun onClosed()
}
