// A stand-in for Google Places (com.google.android.libraries.places), which isn't available here: the picker's intent and result.
package com.google.android.libraries.places.widget

import android.content.Context
import android.content.Intent
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode

object Autocomplete {
    internal const val EXTRA_FIELDS = "places_fields"
    internal const val EXTRA_PLACE = "places_place"

    /**
     * Opens AutocompleteActivity, which returns RESULT_OK with the place typed there. Both modes
     * show the same form here.
     */
    class IntentBuilder(mode: AutocompleteActivityMode, private val fields: List<Place.Field>) {
        fun build(context: Context): Intent {
            check(Places.isInitialized()) { "Places must be initialized first" }
            return Intent(context, AutocompleteActivity::class.java)
                .putStringArrayListExtra(EXTRA_FIELDS, ArrayList(fields.map { it.name }))
        }
    }

    @JvmStatic
    fun getPlaceFromIntent(intent: Intent): Place =
        intent.getSerializableExtra(EXTRA_PLACE) as? Place ?: throw IllegalArgumentException("The intent holds no place")
}
