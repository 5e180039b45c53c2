/*
 * Immutable value record holding five string fields, including promotional and original prices.
 */
package com.cytevan.model

data class PromoCodeModel(
    val iCountryID: String,
    val vMobileCountryCode: String,
    val promoPrice: String,
    val orginalPrice: String,
    val iapProductID: String
)
