/*
 * Serializable bundle of an offer's detail data; OfferInfo and showPopup may be null, and every
 * other field is required.
 */
package com.cytevan.model

import java.io.Serializable
import java.util.ArrayList

data class OfferDetailModel(
    val OfferInfo: ArrayList<OfferModel>?,
    val HeaderInfo: OfferModel,
    val OUTLET: OutletModel,
    val merchantInfo: MerchantModel,
    val popupInfo: PopUpInfoModel,
    val showPopup: String?,
    val deliveryPopup: DeliveryPopUpModel
) : Serializable
