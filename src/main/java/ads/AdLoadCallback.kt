/*
 * Callback told when an ad load fails, given the error's code and text.
 */
package ads

interface AdLoadCallback {
    fun onLoadFailed(error: AdError)
}
