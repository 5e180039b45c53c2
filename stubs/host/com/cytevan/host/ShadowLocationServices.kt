/*
 * Stand-in for Google Play services' fused location on the Robolectric host, which has no Play services
 * (there lastLocation never answers). Installed for every run through src/test/resources/robolectric.properties.
 * getFusedLocationProviderClient hands out a client whose lastLocation answers with the device's last known
 * location, as the run sets it on Robolectric's LocationManager; the client's other calls answer with nothing.
 */
package com.cytevan.host

import android.app.Activity
import android.content.Context
import android.location.LocationManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.lang.reflect.Proxy

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient = client(context)

        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(activity: Activity): FusedLocationProviderClient = client(activity)

        private fun client(context: Context) = Proxy.newProxyInstance(
            FusedLocationProviderClient::class.java.classLoader, arrayOf(FusedLocationProviderClient::class.java)
        ) { _, method, _ ->
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            when (method.name) {
                "getLastLocation" -> Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER))
                "toString" -> "FusedLocationProviderClient stand-in"
                "hashCode" -> 0
                else -> if (method.returnType == com.google.android.gms.tasks.Task::class.java) Tasks.forResult(null) else null
            }
        } as FusedLocationProviderClient
    }
}
