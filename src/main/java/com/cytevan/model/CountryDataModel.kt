/*
 * Country record whose selection flag is mutable, with fixed id, name and mobile code.
 */
package com.cytevan.model

data class CountryDataModel(
    var isSelection: Boolean,
    val iCountryID: String,
    val vCountryName: String,
    val vMobileCountryCode: String
)
