/*
 * Holds one offer group: its ID, its city, optional text and images, and a nullable list of
 * offers.
 */
package com.cytevan.model

import java.util.ArrayList

data class FeaturedOfferModel(
    val group_id: Int,
    val group_title: String?,
    val group_description: String?,
    val iCityID: String,
    val group_image: String?,
    val group_image2: String?,
    val dealList: ArrayList<OfferModel>?
)
