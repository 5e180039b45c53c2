/*
 * Holds one offer's data as a single value object: deal, brand, outlet, redemption, pricing and
 * image fields, most of them nullable strings. Instances can go through Java serialization because
 * the class implements Serializable. Only iOutletID and isFavouriteOffer can be reassigned after
 * construction.
 */
package com.cytevan.model

import java.io.Serializable

/**
 * Serialization fails at runtime unless every OutletModel inside Distance and Outlet_List is
 * itself serializable. Kotlin rejects null for the non-nullable parameters such as isSpecial and
 * the image lists. The generated equals and hashCode cover all properties, including the two vars,
 * so changing isFavouriteOffer on an instance already held in a hash-based collection can make it
 * unfindable there.
 */
data class OfferModel(
    val iDealID: String?,
    val iSubCategoryID: String?,
    val iCategoryID: String?,
    val vSubCategoryName: String?,
    val vIconImage: String?,
    val vPinImage: String?,
    val vDealTitle: String?,
    val tOffer: String?,
    val iBrandID: String?,
    val vBrandImage: String?,
    val vFeaturedImage: String?,
    val vAreaName: String?,
    var iOutletID: String?,
    val deal_images: String?,
    val dealCount: Int,
    val Distance: ArrayList<OutletModel>?,
    val min_dist: String?,
    val vVerificationCode: String?,
    val tDescription: String?,
    val isSpecial: String,
    val sTearmsConditions: String?,
    val redeem_count: Int?,
    val total_coupons: Int?,
    val canRedeem: String?,
    val expiryDate: String?,
    val iTransactionID: String?,
    val offerRatingCount: Int?,
    val vBrandName: String?,
    val Outlet_List: ArrayList<OutletModel>?,
    val tTearmsConditions: String?,
    val vTotalAmount: String?,
    val vDiscountAmount: String?,
    val description: String?,
    // Renamed getter avoids a JVM signature clash with the getter of Distance
    @get:JvmName("getDistance_2")
    val distance: String?,
    val sType: String?,
    val vSubCategoryAppBlueImage: String?,
    val deal_title: String?,
    val vDealImage: String?,
    var isFavouriteOffer: Int?,
    val iCountryID: String?,
    val recentVisit: String?,
    val skipCode: String?,
    val iWalletID: String?,
    val vWalletTitle: String?,
    val iWalletImage: String?,
    val dExpiredDate: String?,
    val hdealType: String?,
    val hOrginalPrice: String?,
    val hOfferPrice: String?,
    val hWebSideLink: String?,
    val hExpireNote: String?,
    val deal_images_list: ArrayList<String>,
    val isDrink: String,
    val vPerdayRedeem: String,
    val hPromoCode: String,
    val hPromoText: String,
    val isSpecial_trxn: String,
    val isTakeAway: String,
    val isDelivery: String,
    val tHowItWork: String,
    val isPayableOnline: String,
    val menu_images_list: ArrayList<String>,
) : Serializable
