/*
 * Reports the result of a trending-offers request, an AppResponse of an OfferModel list, to the
 * listener, using status 0 for calls that never got a reply and the HTTP code for those that did.
 */
package com.cytevan.network

import com.cytevan.R
import com.cytevan.app.App
import com.cytevan.listener.ServiceResponseListener
import com.cytevan.model.OfferModel
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TrendingOffersCallback(private val listener: ServiceResponseListener) :
    Callback<AppResponse<ArrayList<OfferModel>>> {
    // here, we will handle all the response, coming from the server
    override fun onFailure(call: Call<AppResponse<ArrayList<OfferModel>>>, t: Throwable?) {
        if (t is SocketTimeoutException) {
            listener.serviceResponse(0, null, App.instance.getString(R.string.check_internet))
        } else {
            listener.serviceResponse(0, null, t?.message)
        }
    }

    override fun onResponse(
        call: Call<AppResponse<ArrayList<OfferModel>>>,
        response: Response<AppResponse<ArrayList<OfferModel>>>?
    ) {
        val baseResponse = response?.body()
        // body() is null both when the response is absent and when the reply is not a success, so
        // one check covers both; when response itself is null the ?. chains yield a null code and
        // a null message.
        if (response == null || baseResponse == null) {
            listener.serviceResponse(response?.code(), null, response?.errorBody()?.string())
        } else {
            listener.serviceResponse(response.code(), baseResponse, baseResponse.MESSAGE)
        }
    }
}
