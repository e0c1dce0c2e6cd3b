/*
 * Gathers device, network and app facts, mostly as OpenRTB codes. Each value is computed when
 * asked, and a value that cannot be read returns null rather than throwing. The block lists come
 * from remoteSettings, which AdManagerImpl sets. The ifv id is created once and then kept in the
 * SDK preferences across runs.
 */
package com.velvovik.internal.services

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import android.security.NetworkSecurityPolicy
import android.telephony.TelephonyManager
import com.velvovik.internal.RemoteSettings
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

class DeviceInfo(private val context: Context) {
    // The last applied settings, source of the block lists
    var remoteSettings: RemoteSettings? = null

    /**
     * isO3Country throws when the locale's country has no three-letter code, and that case is
     * caught as null. For example, a US locale gives "USA", while a locale with no country gives
     * null.
     */
    fun country(): String? = try {
        Locale.getDefault().isO3Country.ifEmpty { null }
    } catch (e: Exception) {
        null
    }

    /**
     * Null when the http.agent system property is not set.
     */
    fun userAgent(): String? = System.getProperty("http.agent")

    // Google's advertising id service is not part of this SDK core
    fun advertisingId(): String? = null

    /**
     * Returns 1 (limited) whenever no advertising id is known, and 0 when one is.
     */
    fun limitTracking() = if (advertisingId() == null) 1 else 0

    fun ipv4() = address { it is Inet4Address }

    fun ipv6() = address { it is Inet6Address }

    /**
     * Walks every interface's addresses in enumeration order and takes the first non-loopback one
     * of the wanted family. Any scope suffix is cut, so "fe80::1%wlan0" becomes "fe80::1". When
     * there are no interfaces or the lookup throws, the result is null.
     */
    private fun address(type: (InetAddress) -> Boolean): String? = try {
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { type(it) && !it.isLoopbackAddress }
            ?.hostAddress?.substringBefore('%')
    } catch (e: Exception) {
        null
    }

    // OpenRTB device type: 5 tablet, 4 phone
    fun deviceType() = if (context.resources.configuration.smallestScreenWidthDp >= 600) 5 else 4

    /**
     * Null when the telephony service is absent or the operator name is empty.
     */
    fun carrier(): String? =
        (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)
            ?.networkOperatorName?.ifEmpty { null }

    /**
     * The id's UTF-8 bytes go through MD5, and each byte is written as two lowercase hex digits,
     * giving 32 characters. Negative bytes format unsigned, so -1 becomes "ff".
     */
    fun dpidMd5(): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)?.let { id ->
            MessageDigest.getInstance("MD5").digest(id.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }

    // Made once and kept in the SDK preferences
    private val ifvId by lazy {
        // The first read saves a random UUID and every later read returns the saved one. apply
        // writes in the background, and clearing the preferences yields a new id.
        val prefs = PreferencesHelper.getPreferences(context)
        prefs.getString("ifv_id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("ifv_id", it).apply()
        }
    }

    fun ifvId(): String? = ifvId

    /**
     * 1 when cleartext traffic is not permitted, 0 when it is.
     */
    fun secureRequest() =
        if (NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted) 0 else 1

    /**
     * Null until AdManagerImpl applies settings, and also null when those settings lack the list.
     */
    fun blockedCategories() = remoteSettings?.bcat

    fun blockedAdvertisers() = remoteSettings?.badv

    fun blockedApps() = remoteSettings?.bapp

    /**
     * The Play Store details page for this package.
     */
    fun storeUrl(): String? = "https://play.google.com/store/apps/details?id=" + context.packageName

    fun appName(): String? = context.applicationInfo.loadLabel(context.packageManager).toString()

    /**
     * Null when the package is not found.
     */
    fun appVersion(): String? = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    /**
     * OpenRTB connection type: 1 ethernet, 2 wifi, 3 cellular, 0 unknown.
     */
    fun type(): Int {
        // A missing connectivity service, no active network or no capabilities all give 0.
        // Ethernet is checked before Wi-Fi, so a network with both transports reports 1.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val capabilities = manager?.getNetworkCapabilities(manager.activeNetwork) ?: return 0
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 1
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 2
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 3
            else -> 0
        }
    }
}
