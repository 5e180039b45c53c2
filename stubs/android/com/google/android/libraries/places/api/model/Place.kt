// A stand-in for Google Places (com.google.android.libraries.places), which isn't available here: a place as the user typed it.
package com.google.android.libraries.places.api.model

import com.google.android.gms.maps.model.LatLng
import java.io.Serializable

/** Only the fields asked for in the picker's Field list are set; the others stay null. */
data class Place(
    val id: String?,
    val name: String?,
    val address: String?,
    private val latitude: Double?,
    private val longitude: Double?
) : Serializable {

    val latLng: LatLng?
        get() = if (latitude != null && longitude != null) LatLng(latitude, longitude) else null

    enum class Field { ID, NAME, ADDRESS, LAT_LNG }
}
