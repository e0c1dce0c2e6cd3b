/*
 * Robolectric tests of bid request building and of bid notices. BidRequestBuilder.loadBid fills a
 * unit's OpenRTB JSON request from the settings, user info and manager settings held by
 * SdkServices and UserStore. Those objects keep their values across tests, so the @After method
 * resets them. The notice test uses RecordingUnit and Handler to see which units receive a loss
 * notice and which winners the BidHandler is told about. It also covers the cases where sending
 * fails or the response is an error.
 */
package com.velvovik.internal.bidding

import android.content.Context
import android.provider.Settings
import com.velvovik.internal.impl.AdManagerImpl
import com.velvovik.internal.services.BidResponse
import com.velvovik.internal.services.PreferencesHelper
import com.velvovik.internal.services.SdkServices
import com.velvovik.mediation.adapters.TestNetworkBidUnit
import com.velvovik.mediation.bidding.BaseBidNotice
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.bidding.BiddingAdUnit
import com.velvovik.mediation.bidding.NetworkInfo
import ads.Session
import java.io.IOException
import java.util.Calendar
import org.json.JSONObject
import org.json.JSONStringer
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import targeting.UserInfo
import targeting.UserStore

@RunWith(RobolectricTestRunner::class)
class BiddingTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * A bidding unit whose cached state is fixed at construction and whose sendNotice records each
     * notice, or throws IOException when fails is set; startBid does nothing.
     */
    private class RecordingUnit(network: String, private val cached: Boolean, private val fails: Boolean = false) :
        BiddingAdUnit(network, NetworkInfo(network)) {
        val notices = ArrayList<BaseBidNotice>()
        override val isAdCached get() = cached
        override fun startBid(request: BidRequest) {}
        override fun sendNotice(notice: BaseBidNotice) {
            if (fails) throw IOException("offline")
            notices.add(notice)
        }
    }

    /**
     * Records the units that notices report as winners, in call order.
     */
    private class Handler : BidHandler {
        val winners = ArrayList<BiddingAdUnit>()
        override fun tag() = "Test auction"
        override fun notifyWin(unit: BiddingAdUnit) { winners.add(unit) }
    }

    @Before
    fun setAndroidId() {
        // Every test gets a fixed ANDROID_ID, and the first test expects the request's device
        // section to carry dpidmd5.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
    }

    @After
    fun resetProcessState() {
        // SdkServices and UserStore hold process-wide values. Without this reset, a later test
        // would build requests with the consent, tagged audience, test mode and user info of an
        // earlier one.
        SdkServices.testMode = false
        SdkServices.settings().isConsentRequired = false
        SdkServices.settings().setTaggedAudience(0)
        UserStore.info = UserInfo()
    }

    @Test
    fun loadBidBuildsTheOpenRtbRequest() {
        SdkServices.setup(context)
        // Gender 2 is expected to come out as "F", and age 30 as a yob equal to the current year
        // minus 30.
        UserStore.info = UserInfo(gender = 2, age = 30)
        val builder = BidRequestBuilder(context, Session())
        val unit = TestNetworkBidUnit("TestNetwork", "placement-1")
        // With a floor of 1.239, the test expects formatBidPrice to round to "1.24", while the
        // imp's bidfloor below is cut to 1.23.
        builder.loadBid(unit, 1.239)
        assertTrue(unit.isRequested)
        assertEquals("1.24", builder.formatBidPrice())

        // loadBid leaves the built OpenRTB JSON on the unit. Its id matches both the unit's
        // request id and the id of the single imp.
        val json = unit.request!!
        assertEquals(unit.getRequestId(), json.getString("id"))
        val imp = json.getJSONArray("imp").getJSONObject(0)
        assertEquals(json.getString("id"), imp.getString("id"))
        assertEquals("placement-1", imp.getString("tagid"))
        assertEquals(1.23, imp.getDouble("bidfloor"), 0.0)
        assertEquals("USD", imp.getString("bidfloorcur"))
        val device = json.getJSONObject("device")
        // The device section must carry each of these keys, but only os is checked for a value.
        for (key in listOf("ua", "devicetype", "make", "model", "osv", "w", "h", "connectiontype", "dpidmd5"))
            assertTrue(key, device.has(key))
        assertEquals("Android", device.getString("os"))
        assertTrue(device.getJSONObject("geo").has("country"))
        val regs = json.getJSONObject("regs").getJSONObject("ext")
        // With consent not flagged as required, gdpr is expected to be 0, and a us_privacy string
        // is present anyway.
        assertEquals(0, regs.getInt("gdpr"))
        assertTrue(regs.has("us_privacy"))
        val app = json.getJSONObject("app")
        assertEquals(context.packageName, app.getString("bundle"))
        // loadBid writes no publisher; writeApp, exercised below, adds one when it is given a
        // publisher id.
        assertFalse(app.has("publisher"))
        val user = json.getJSONObject("user")
        assertEquals(SdkServices.getDeviceInfo().ifvId(), user.getString("id"))
        assertEquals("F", user.getString("gender"))
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 30, user.getInt("yob"))
        assertEquals("USD", json.getJSONArray("cur").getString(0))
        // tmax is expected to be 4000, and test is left out while SdkServices.testMode is false.
        assertEquals(4000, json.getInt("tmax"))
        assertFalse(json.has("test"))
        assertTrue(unit.isAdCached)

        // writeApp gets a stringer with an open object and returns it with the "app" object still
        // open, so two endObject calls close both.
        val publisher = JSONObject(builder.writeApp("app", "pub-1", JSONStringer().`object`()).endObject().endObject().toString())
        assertEquals("pub-1", publisher.getJSONObject("app").getJSONObject("publisher").getString("id"))

        // A whole price formats without decimals, so 2.0 gives "2".
        builder.loadBid(unit, 2.0)
        assertEquals("2", builder.formatBidPrice())
        // A zero floor leaves the unit not requested.
        builder.loadBid(unit, 0.0)
        assertFalse(unit.isRequested)
    }

    @Test
    fun privacyTestModeAndBlockListsReachTheRequest() {
        // The manager reads its settings from preferences under settings_<id>. These block lists
        // must therefore be saved before AdManagerImpl(context, "blocking") is built.
        PreferencesHelper.getPreferences(context).edit().putString(
            "settings_blocking",
            """{"platformType": 0, "bcat": ["IAB25"], "badv": ["bad.example"], "bapp": ["com.bad.app"]}"""
        ).commit()
        AdManagerImpl(context, "blocking")
        val settings = SdkServices.settings()
        // Each setting below shows up in the request. Consent required with gdprConsent 1 gives
        // gdpr 1 and user.ext.consent "1". Tagged audience 1 gives coppa 1. ccpaUserOptOut 1 is
        // expected in us_privacy, and test mode gives test 1.
        settings.isConsentRequired = true
        settings.gdprConsent = 1
        settings.setTaggedAudience(1)
        settings.ccpaUserOptOut = 1
        SdkServices.testMode = true

        val unit = TestNetworkBidUnit("TestNetwork", "placement-1")
        BidRequestBuilder(context, Session()).loadBid(unit, 1.0)
        val json = unit.request!!
        val regs = json.getJSONObject("regs")
        assertEquals(1, regs.getJSONObject("ext").getInt("gdpr"))
        assertEquals("1YY-", regs.getJSONObject("ext").getString("us_privacy"))
        assertEquals(1, regs.getInt("coppa"))
        assertEquals("1", json.getJSONObject("user").getJSONObject("ext").getString("consent"))
        // Under these settings, the hashed device id is expected to be left out.
        assertFalse(json.getJSONObject("device").has("dpidmd5"))
        assertEquals(1, json.getInt("test"))
        assertEquals("IAB25", json.getJSONArray("bcat").getString(0))
        assertEquals("bad.example", json.getJSONArray("badv").getString(0))
        assertEquals("com.bad.app", json.getJSONArray("bapp").getString(0))
    }

    @Test
    fun winAndLossNoticesReachTheirUnits() {
        SdkServices.setup(context)
        val handler = Handler()
        val winner = TestNetworkBidUnit("TestNetwork", "placement-1")
        BidRequestBuilder(context, Session()).loadBid(winner, 2.0)
        // The notice carries the handler, the winning unit, 1, a price of 2.5 and the network
        // name. Sending it to the winner makes the handler record that winner.
        val notice = BidNotice(handler, winner, 1, 2.5, winner.network)
        notice.sendNotice(winner)
        assertEquals(listOf<BiddingAdUnit>(winner), handler.winners)

        val cached = RecordingUnit("Cached", cached = true)
        val empty = RecordingUnit("Empty", cached = false)
        // Loss notices go only to units with a cached ad: cached records this same notice object,
        // and empty records nothing.
        notice.sendLoss(arrayOf(winner, cached, empty))
        assertEquals(listOf<BaseBidNotice>(notice), cached.notices)
        assertTrue(empty.notices.isEmpty())

        val failing = RecordingUnit("Failing", cached = true, fails = true)
        // A unit whose sendNotice throws is still reported as winner, so the IOException does not
        // stop notifyWin.
        BidNotice(handler, failing, 1, 1.0, "Failing").sendNotice(failing)
        // An error response with status 500 passed to onResponse also ends in notifyWin for the
        // winner. That gives three recorded winners in this order.
        BidNotice(handler, winner, 1, 2.5, winner.network).onResponse(BidResponse(null, IOException(), 500))
        assertEquals(listOf(winner, failing, winner), handler.winners)

        // With a price of 0.0 the handler is not told of a winner, so the count stays at 3.
        BidNotice(handler, winner, 1, 0.0, winner.network).sendNotice(winner)
        assertEquals(3, handler.winners.size)
    }
}
