/*
 * Pairs a nullable header banner image with category and subcategory ID strings.
 */
package com.cytevan.model

data class HeaderModel(
        val hBannerImage: String?,
        val iCategoryID: String,
        val iSubCategoryID: String
)
