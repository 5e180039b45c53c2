/*
 * Models a network response whose DATA payload type is chosen per use through T, alongside fixed
 * status, token, subscription, savings and header and neck image fields.
 */
package com.cytevan.network

import com.cytevan.model.HeaderModel
import com.cytevan.model.NeckModel
import com.cytevan.model.SavingModel
import java.util.ArrayList

data class AppResponse<T>(
    val status: Int?,
    val MESSAGE: String?,
    val DATA: T?,

    val error: String?,
    val access_token: String?,
    val TOTAL_RESULT: Int?,
    val key: String?,

    val Is_Subscribed: Int?,
    val Is_Promocodeuser: Int?,
    val PromoMessage: String,

    val SAVING: String?,
    val SPEND: String?,
    val SAVINGPERMONTH: ArrayList<SavingModel>?,
    val AVERAGESAVINGPERMONTH: ArrayList<SavingModel>?,
    val headerImage: ArrayList<HeaderModel>?,
    val neckImage: ArrayList<NeckModel>,
    val showPopup: String?
)
