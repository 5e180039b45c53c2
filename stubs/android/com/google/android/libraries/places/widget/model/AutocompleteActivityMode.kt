// A stand-in for Google Places (com.google.android.libraries.places), which isn't available here: how the picker shows.
package com.google.android.libraries.places.widget.model

enum class AutocompleteActivityMode { FULLSCREEN, OVERLAY }
