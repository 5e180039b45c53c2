/*
 * Serializable merchant counters, each nullable; only favoritecount is a var and can be
 * reassigned.
 */
package com.cytevan.model

import java.io.Serializable

data class MerchantModel(
    var favoritecount: Int?,
    val uVisits: Int?,
    val isFavouriteOffer: Int?,
    val merchantTrending: Int?
) : Serializable
