/*
 * Holds one immutable record of user values, and every property is nullable, so readers must
 * handle null for each.
 */
package com.cytevan.model

/**
 * equals, hashCode and copy cover all 21 properties; isRegistered is the only Int, and the dates,
 * age and pricing values are kept as strings.
 */
data class UserModel(
    val iUserID:String?,
    val vEmail:String?,
    val vUserName :String?,
    val eMaritalStatus:String?,
    val dBirthdate:String?,
    val iAge:String?,
    val vCountry:String?,
    val eGender :String?,
    val isRegistered:Int?,
    val vMobileNo:String?,
    val vMobileCountryCode:String?,
    val UDID:String?,
    val accesstoken:String?,
    val iMembershipCode:String?,
    val vPromoCode:String?,
    val dExpiredDate:String?,
    val tCurrency:String?,
    val tMonthlyPricing:String?,
    val tYearlyPricing:String?,
    val iSpend:String?,
    val w_otp:String?,

)
