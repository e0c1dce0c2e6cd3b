/*
 * Assembles an OpenRTB-style bid request as JSON for one bidding ad unit, using device, privacy
 * and user data from SdkServices and UserStore. loadBid stores the floor price, binds the unit and
 * passes this builder to unit.startBid, after which the overridden write methods emit the app, imp
 * and user sections. buildRequest opens the root object and writes the id, auction type, device,
 * regs and auction-wide fields, leaving the root open for those sections. Several writers open
 * objects without closing them, so callers must add the matching endObject calls, and closeImp
 * ends the object and array that writeImp opened.
 */
package com.velvovik.internal.bidding

import android.content.Context
import android.os.Build
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.mediation.BaseBidRequest
import com.velvovik.internal.services.SdkServices
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.bidding.BiddingAdUnit
import ads.Session
import org.json.JSONStringer
import targeting.UserStore
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import kotlin.math.floor

class BidRequestBuilder(
    private val context: Context,
    private val session: Session
) : BaseBidRequest(), BidRequest {

    private val deviceInfo = SdkServices.getDeviceInfo()
    /**
     * Generated once per builder and reused as the request id, the single imp id and the id set on
     * the bound unit.
     */
    private val requestId: String = UUID.randomUUID().toString()
    /**
     * Floor price in USD set by loadBid; it stays 0.0 until then.
     */
    private var price: Double = 0.0

    private fun JSONStringer.writeGenderAndYob() {
        val user = UserStore.info
        // Gender code 1 writes M and 2 writes F; any other code omits the key.
        if (user.gender() == 1) {
            key("gender").value("M")
        } else if (user.gender() == 2) {
            key("gender").value("F")
        }
        val age = user.age()
        // Year of birth is the current calendar year minus the age, so an age of 30 gives the
        // current year minus 30; a non-positive age skips the key, and a failure is only logged so
        // the rest of the user object still gets written.
        if (age > 0) try {
            key("yob").value(Calendar.getInstance().get(Calendar.YEAR) - age)
        } catch (e: Throwable) {
            ErrorLogger.log(e, "Calculate User year of birth failed: ", "CAS.AI", e)
        }
    }

    override fun getContext() = context

    override fun getSession() = session

    /**
     * Reading the price has a side effect, so writeBidFloor and formatBidPrice both mark the bound
     * unit as requested when the floor is positive.
     */
    override fun getPrice(): Double {
        if (price > 0.0) {
            // A positive floor marks the bound unit as requested
            (currentUnit as BiddingAdUnit?)?.isRequested = true
        }
        return price
    }

    override fun closeImp(source: JSONStringer): JSONStringer = with(source) {
        return endObject().endArray()
    }

    /**
     * The root object opened here is returned still open, and auctionType is written as at only
     * when it is positive.
     */
    override fun buildRequest(auctionType: Int): JSONStringer {
        val source = JSONStringer().`object`()

        source.key("id").value(requestId)
        if (auctionType > 0) {
            source.key("at").value(auctionType)
        }

        source.key("device").`object`()
        writeDevice(source)
        source.endObject()
        source.key("regs").`object`()
        writeRegs(source)
        source.endObject()
        return writeAuction(source)
    }

    fun writeDevice(source: JSONStringer): JSONStringer {
        source.key("geo").`object`()
        // Geo type ends as 2 when only a country is known and as 1 when a location is present,
        // because the location branch runs last and overwrites it; with neither, type is omitted.
        var locationType = 0
        deviceInfo.country()?.let {
            source.key("country").value(it)
            locationType = 2
        }
        UserStore.info.location()?.let {
            source.key("lat").value(it.latitude)
            source.key("lon").value(it.longitude)
            source.key("accuracy").value(it.accuracy)
            locationType = 1
        }
        if (locationType > 0) {
            source.key("type").value(locationType)
        }
        source.endObject()

        source.key("ua").value(deviceInfo.userAgent())
        source.key("dnt").value(0L)
        source.key("lmt").value(deviceInfo.limitTracking())
        deviceInfo.ipv4()?.let {
            source.key("ip").value(it)
        }
        deviceInfo.ipv6()?.let {
            source.key("ipv6").value(it)
        }
        deviceInfo.advertisingId()?.let {
            source.key("ifa").value(it)
        }
        source.key("devicetype").value(deviceInfo.deviceType())
        source.key("make").value(Build.MANUFACTURER)
        source.key("model").value(Build.MODEL)
        source.key("os").value("Android")
        source.key("osv").value(Build.VERSION.RELEASE)
        source.key("language").value(Locale.getDefault().language)
        source.key("carrier").value(deviceInfo.carrier())
        source.key("connectiontype").value(SdkServices.connectivity().type())

        // The hashed device id is left out whenever the GDPR value is 1.
        if (SdkServices.getPrivacy().gdprValue() != 1) {
            deviceInfo.dpidMd5()?.let {
                source.key("dpidmd5").value(it)
            }
        }
        context.resources.displayMetrics.let {
            source.key("w").value(it.widthPixels)
            source.key("h").value(it.heightPixels)
            source.key("pxratio").value(it.density)
            source.key("ppi").value(it.densityDpi)
        }

        source.key("ext").`object`()
        deviceInfo.ifvId()?.let {
            source.key("ifv").value(it)
        }
        source.endObject()
        return source
    }

    fun writeBidFloor(source: JSONStringer): JSONStringer = with(source) {
        // The floor is truncated, not rounded, to cents: 1.239 becomes floor(123.9) / 100 = 1.23.
        key("bidfloor").value(floor(getPrice() * 100) / 100)
        key("bidfloorcur").value("USD")
        key("secure").value(deviceInfo.secureRequest())
        return this
    }

    fun writeAuction(source: JSONStringer): JSONStringer {
        source.key("cur").array()
        source.value("USD")
        source.endArray()
        source.key("tmax").value(4000L)

        if (SdkServices.isTestMode()) {
            source.key("test").value(1L)
        }

        deviceInfo.blockedCategories()?.let { categories ->
            source.key("bcat").array()
            for (category in categories) {
                source.value(category)
            }
            source.endArray()
        }
        deviceInfo.blockedAdvertisers()?.let { advertisers ->
            source.key("badv").array()
            for (advertiser in advertisers) {
                source.value(advertiser)
            }
            source.endArray()
        }
        deviceInfo.blockedApps()?.let { apps ->
            source.key("bapp").array()
            for (app in apps) {
                source.value(app)
            }
            source.endArray()
        }
        return source
    }

    /**
     * The price and the requested flag are set before startBid hands this builder to the unit, so
     * any floor read during the bid sees the new price.
     */
    fun loadBid(unit: BiddingAdUnit, price: Double) {
        this.price = price
        unit.isRequested = false
        bindUnit(unit)
        unit.setRequestId(requestId)
        unit.startBid(this)
    }

    override fun formatBidPrice(): String {
        // DecimalFormat rounds half-even and English symbols keep a dot separator, so 1.239
        // formats as 1.24 and 2.0 as 2, unlike the truncated bidfloor.
        return DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH))
            .format(getPrice())
    }

    override fun writeApp(id: String, publisherId: String, source: JSONStringer): JSONStringer {
        with(source) {
            key("app").`object`()
            key("id").value(id)
            // The publisher object is written only for a non-empty id, and the app object itself
            // stays open after writeBundle.
            if (publisherId.isNotEmpty()) {
                key("publisher").`object`()
                key("id").value(publisherId)
                endObject()
            }
        }
        return writeBundle(source)
    }

    fun writeBundle(source: JSONStringer): JSONStringer {
        val packageName = context.applicationContext.packageName
        source.key("bundle").value(packageName)
        deviceInfo.storeUrl()?.let {
            source.key("storeurl").value(it)
        }
        source.key("privacypolicy").value(1L)
        deviceInfo.appName()?.let {
            source.key("name").value(it)
        }
        deviceInfo.appVersion()?.let {
            source.key("ver").value(it)
        }
        return source
    }

    override fun writeImp(
        placementId: String,
        netName: String?,
        netVersion: String?,
        source: JSONStringer
    ): JSONStringer {
        // Opens the imp array and its object without closing them; closeImp must follow once the
        // impression fields are done.
        source.key("imp").array().`object`()
        source.key("id").value(requestId)
        source.key("tagid").value(placementId)

        if (netName != null) {
            source.key("displaymanager").value(netName)
        }
        if (netVersion != null) {
            source.key("displaymanagerver").value(netVersion)
        }
        return writeBidFloor(source)
    }

    fun writeRegs(source: JSONStringer): JSONStringer = with(source) {
        // COPPA is written as 1 or 0 only when the privacy settings give a value; the regs object
        // itself is closed by buildRequest.
        SdkServices.getPrivacy().coppa("")?.let {
            key("coppa").value(if (it) 1L else 0L)
        }
        key("ext").`object`()
        key("gdpr").value(if (SdkServices.getPrivacy().isGdpr) 1L else 0L)
        key("us_privacy").value(SdkServices.getPrivacy().usPrivacy(""))
        endObject()
        return source
    }

    override fun writeScreenSize(source: JSONStringer): JSONStringer {
        val metrics = context.resources.displayMetrics
        return source.key("w").value(metrics.widthPixels).key("h").value(metrics.heightPixels)
    }

    override fun writeUserObject(source: JSONStringer, vararg ext: Pair<String, Any?>): JSONStringer {
        source.key("user").`object`()
        // An empty user id falls back to the advertising id, then the ifv id, then the hashed
        // device id, taking the first non-null one.
        source.key("id").value(SdkServices.getUserId().ifEmpty {
            deviceInfo.advertisingId() ?: deviceInfo.ifvId() ?: deviceInfo.dpidMd5()
        })
        source.writeGenderAndYob()
        source.key("ext").`object`()
        // Consent goes into user.ext as the string 1 or 0 only under the gdpr regulation and only
        // when a consent value exists.
        if (SdkServices.getPrivacy().regulation() == "gdpr") {
            SdkServices.getPrivacy().consent("")?.let {
                source.key("consent").value(if (it) "1" else "0")
            }
        }
        // Extra caller pairs are appended to user.ext as given, and the user object is returned
        // still open.
        for (param in ext) {
            source.key(param.first).value(param.second)
        }
        source.endObject()
        return source
    }
}
