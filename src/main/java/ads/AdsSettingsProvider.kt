/*
 * The ad settings an app reads and changes: consent and opt-out codes, age restriction, muting,
 * intervals in seconds, loading-mode flags, test device ids, tagged audience and debug mode.
 * Intervals and loading flags are read-only properties that change only through their setters.
 */
package ads

interface AdsSettingsProvider {
    var gdprConsent: Int
    var ccpaUserOptOut: Int
    var isAgeRestricted: Boolean
    var isMuted: Boolean
    val loadingModeFlags: Int
    val bannerRefreshIntervalSec: Int
    val interstitialIntervalSec: Int
    val trialAdFreeIntervalSec: Int

    fun setLoadingMode(loadTypeFlags: Int)

    fun setBannerRefreshInterval(seconds: Int)

    fun setInterstitialInterval(seconds: Int)

    fun setTrialAdFreeInterval(seconds: Int)

    fun restartInterstitialTimer()

    fun getTestDeviceIds(): Set<String>

    fun setTestDeviceIds(ids: Set<String>)

    fun setTaggedAudience(tag: Int)

    fun getTaggedAudience(): Int

    fun getDebugMode(): Boolean

    fun setDebugMode(debug: Boolean)
}
