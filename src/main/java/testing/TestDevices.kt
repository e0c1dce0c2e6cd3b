/*
 * Reads the test device ids from the SDK's ad settings.
 */
package testing

import com.velvovik.internal.services.SdkServices

object TestDevices {
    fun ids(): Set<String> = SdkServices.settings().getTestDeviceIds()
}
