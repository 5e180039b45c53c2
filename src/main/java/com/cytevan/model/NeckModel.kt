/*
 * Pairs a non-null banner image with category and subcategory ID strings.
 */
package com.cytevan.model

data class NeckModel (
    val iCategoryID: String,
    val iSubCategoryID: String,
    val nBannerImage: String
)
