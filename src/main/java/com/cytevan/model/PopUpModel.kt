/*
 * Popup record whose fields, IDs and allowed impressions included, are all non-null strings.
 */
package com.cytevan.model

data class PopUpModel(
        val iPopupID:String,
        val iPopupTitle:String,
        val tDescription:String,
        val iCountryID:String,
        val iPopupImage:String,
        val vImpressionsAllowed:String
)
