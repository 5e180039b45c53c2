/*
 * Immutable country record with nullable text fields and an Int image value.
 */
package com.cytevan.model

data class CountryModel(
        val countryCode: String?,
        val country: String?,
        val dialling_code: String?,
        val image: Int,
        val isSelection: Boolean
)
