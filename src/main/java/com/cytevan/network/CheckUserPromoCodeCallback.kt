/*
 * Forwards the result of a promo-code check, which carries a PromoCodeModel, to the listener. A
 * parsed reply is passed on whole with its MESSAGE. A network failure becomes code 0, with the
 * timeout text or the exception message.
 */
package com.cytevan.network

import com.cytevan.R
import com.cytevan.app.App
import com.cytevan.listener.ServiceResponseListener
import com.cytevan.model.PromoCodeModel
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CheckUserPromoCodeCallback(private val listener: ServiceResponseListener) :
    Callback<AppResponse<PromoCodeModel>> {

    /**
     * Only SocketTimeoutException gets the fixed localized text. Other exceptions keep their own
     * message.
     */
    override fun onFailure(call: Call<AppResponse<PromoCodeModel>>, t: Throwable?) {
        if (t is SocketTimeoutException)
            listener.serviceResponse(0, null, App.instance.getString(R.string.check_internet))
        else
            listener.serviceResponse(0, null, t?.message)
    }

    override fun onResponse(
        call: Call<AppResponse<PromoCodeModel>>,
        response: Response<AppResponse<PromoCodeModel>>?
    ) {
        // The else branch reads the error body as text. An OkHttp body can be read only once, so
        // nothing else should consume it first.
        if (response?.body() != null)
            listener.serviceResponse(response.code(), response.body(), response.body()?.MESSAGE)
        else
            listener.serviceResponse(response?.code(), null, response?.errorBody()?.string())
    }
}
