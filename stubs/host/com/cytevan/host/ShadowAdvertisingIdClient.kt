/*
 * Stand-in for Google Play services' advertising-id service on the Robolectric host, which has no Play services
 * (there getAdvertisingIdInfo throws GooglePlayServicesNotAvailableException). Installed for every run through
 * src/test/resources/robolectric.properties. It answers with this device's advertising id: a random UUID made
 * the first time the device is asked (once per run, as a device keeps its id), ad tracking not limited.
 */
package com.cytevan.host

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.UUID

@Implements(AdvertisingIdClient::class)
class ShadowAdvertisingIdClient {
    companion object {
        @JvmStatic
        @Implementation
        fun getAdvertisingIdInfo(context: Context): AdvertisingIdClient.Info =
            AdvertisingIdClient.Info(
                System.getProperties().computeIfAbsent("device.advertisingId") { UUID.randomUUID().toString() } as String,
                false
            )
    }
}
