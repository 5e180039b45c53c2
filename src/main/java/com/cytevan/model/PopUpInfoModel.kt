/*
 * Serializable popup content in which every field, the show flag included, may be null.
 */
package com.cytevan.model

import java.io.Serializable

data class PopUpInfoModel(
        val showpopup:String?,
        val tDescription:String?,
        val vBannerLogo:String?,
val vBannertitle:String?,
val vCardMessage:String?): Serializable
