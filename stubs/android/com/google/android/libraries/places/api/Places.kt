// A stand-in for Google Places (com.google.android.libraries.places), which isn't available here: initialisation only.
package com.google.android.libraries.places.api

import android.content.Context

object Places {
    private var apiKey: String? = null

    /** Must run before an Autocomplete intent is built, as with the real SDK. */
    @JvmStatic
    fun initialize(context: Context, apiKey: String) {
        require(apiKey.isNotEmpty()) { "Places needs a non-empty API key" }
        this.apiKey = apiKey
    }

    @JvmStatic
    fun isInitialized(): Boolean = apiKey != null
}
