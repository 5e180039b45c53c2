/*
 * Serializable value holding one outlet's details, with coordinates, distance and prices kept as
 * strings.
 */
package com.cytevan.model

import java.io.Serializable

/**
 * isChecked and nearByDistance are mutable but still count in equals and hashCode.
 */
data class OutletModel (val iOutletID: String?, val vOutletTitle: String?, val vAreaName: String?, val vOutletAddress: String, val vOutletLatitude: String, val vOutletLongitude: String, val distance: String?, val vUniversalCode: String?,
                        val tPhoneNo: String?, val vQRcode: String?, val iAmenities: String?, val averagePrice: String, val weekDayOperationHours: String, val weekEndOperationHours:
                        String?, var isChecked:Boolean,var  nearByDistance:Double):
        Serializable
