/*
 * Runs the SDK as an app would, inside one Robolectric test. It sets up the services and builds a
 * resumed activity. It then creates a manager with a consent flow and accepts its dialog, loads
 * and shows an app-open ad, runs a two-network auction, changes ad settings and delivers a banner
 * result. Every outcome is printed rather than asserted, so the test fails only when a step
 * throws.
 */
package example

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.TextView
import com.velvovik.internal.bidding.BidHandler
import com.velvovik.internal.bidding.BidNotice
import com.velvovik.internal.bidding.BidRequestBuilder
import com.velvovik.internal.content.AdContent
import com.velvovik.internal.drain
import com.velvovik.internal.impl.AdManagerImpl
import com.velvovik.internal.impl.AdViewListener
import com.velvovik.internal.impl.AppOpenAd
import com.velvovik.internal.impl.BannerResultTask
import com.velvovik.internal.impl.BannerView
import com.velvovik.internal.impl.ConsentBuilder
import com.velvovik.internal.services.SdkServices
import com.velvovik.internal.setAppId
import com.velvovik.mediation.adapters.TestNetworkBidUnit
import com.velvovik.mediation.bidding.BiddingAdUnit
import com.velvovik.sdk.base.ThreadExecutor
import ads.AdError
import ads.AdLoadCallback
import ads.AppOpenListener
import ads.LoadedAd
import ads.Session
import consentflow.FlowConfig
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/**
 * An app's use of the SDK, with Robolectric as the Android host: `mvn -B -Pexample test`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        setAppId(app, true)
        // setup registers AppState for activity lifecycle callbacks, so it has to run before the
        // activity is built; otherwise the activity's resume would not be recorded as current.
        SdkServices.setup(app)
        println("SDK initialized: ${SdkServices.isSdkInitialized()}")
        // Robolectric's setup() takes the activity through create, start and resume, so
        // AppState.onActivityResumed stores it as the current activity.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        val flow = FlowConfig().apply {
            this.activity = activity
            forceTesting = true
            dismissListener = FlowConfig.DismissListener { println("Consent flow status: $it") }
        }
        // The constructor calls SdkServices.setup again, which returns at once for the same
        // application context. Id "demo" gives settings key "settings_demo", read from preferences
        // first and then from a raw resource of that name.
        val manager = AdManagerImpl(app, "demo", ConsentBuilder(flow))
        drain()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        drain()

        val ad = AppOpenAd(manager)
        ad.setListener(object : AppOpenListener {
            override fun onAdLoaded(ad: LoadedAd) = println("App-open ad loaded: $ad")
            override fun onAdError(message: String) = println("App-open ad error: $message")
            override fun onAdDisplayed(ad: LoadedAd) = println("App-open ad displayed")
            override fun onAdHidden() = println("App-open ad hidden")
            override fun onClosed() = println("App-open ad closed")
        })
        // Only a failure is reported through this callback; success arrives through the listener's
        // onAdLoaded.
        ad.load(app, object : AdLoadCallback {
            override fun onLoadFailed(error: AdError) = println("App-open ad failed: ${error.message}")
        })
        drain()
        ad.show(activity)
        // Closes the dialog shown most recently, which needs show to have opened one.
        ShadowDialog.getLatestDialog().dismiss()
        drain()

        val units = listOf(TestNetworkBidUnit("NetworkA", "a-1"), TestNetworkBidUnit("NetworkB", "b-1"))
        // The second argument is 1.0 for NetworkA and 2.0 for NetworkB, and each unit gets its own
        // builder and Session.
        units.forEachIndexed { i, unit -> BidRequestBuilder(app, Session()).loadBid(unit, 1.0 + i) }
        println("Bid request: ${units[0].request}}")
        // maxBy returns the first unit holding the largest bid, so equal bids would pick NetworkA.
        val winner = units.maxBy { it.bid }
        val handler = object : BidHandler {
            override fun tag() = "Example auction"
            // The printed price is the captured winner's bid, whichever unit is passed in.
            override fun notifyWin(unit: BiddingAdUnit) = println("Auction winner: ${unit.network} at ${winner.bid}")
        }
        val notice = BidNotice(handler, winner, 1, winner.bid, winner.network)
        notice.sendNotice(winner)
        // The loss notice gets every unit, the winner included.
        notice.sendLoss(units.toTypedArray())

        val settings = SdkServices.settings()
        // The interval is in seconds; audience 2 is the value PrivacyPrefs.coppa maps to false.
        settings.setBannerRefreshInterval(20)
        settings.isMuted = true
        settings.setTaggedAudience(2)
        println("Ads settings: refresh ${settings.bannerRefreshIntervalSec} s, muted ${settings.isMuted}, audience ${settings.getTaggedAudience()}, consent ${settings.gdprConsent}")

        val banner = BannerView(app)
        banner.adListener = object : AdViewListener {
            override fun onAdViewLoaded(view: BannerView) = println("Banner loaded, showing ${view.childCount} view")
            override fun onAdFailedToLoad(view: BannerView, error: AdError) = println("Banner failed: ${error.message}")
        }
        // Under Robolectric the test runs on the main looper, so runOnUiThread runs the task
        // inline and its result is in place before the test returns. AdError(0) carries the text
        // "Internal error".
        ThreadExecutor.runOnUiThread(BannerResultTask(banner, AdContent(TextView(app)), AdError(0), success = true))
    }
}
