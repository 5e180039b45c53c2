/*
 * Non-generic response shape where DATA is a plain string and every property accepts null.
 */
package com.cytevan.network

data class GeneralResponse (
    val status : Int?,
    val error : String?,
    val access_token : String?,
    val total_count : Int?,
    val key : String?,
    val DATA : String?,
    val MembershipCode : String?,
    val MESSAGE : String?
)
