/*
 * Maps the result of a Retrofit request for an AppResponse list of OfferModel onto
 * ServiceResponseListener.serviceResponse. It sends code, payload and message in the same way for
 * a success, an HTTP error or a network failure.
 */
package com.cytevan.network

import com.cytevan.R
import com.cytevan.app.App
import com.cytevan.listener.ServiceResponseListener
import com.cytevan.model.OfferModel

import java.net.SocketTimeoutException
import java.util.ArrayList

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OfferListingCallback(val listener: ServiceResponseListener) : Callback<AppResponse<ArrayList<OfferModel>>> {

    override fun onFailure(call: Call<AppResponse<ArrayList<OfferModel>>>, t: Throwable?) {
        // Only a timeout is treated as a connectivity problem here and shown as check_internet.
        if (t is SocketTimeoutException) {
            listener.serviceResponse(0, null, App.instance.getString(R.string.check_internet))
        } else {
            listener.serviceResponse(0, null, t?.message)
        }
    }

    override fun onResponse(call: Call<AppResponse<ArrayList<OfferModel>>>, response: Response<AppResponse<ArrayList<OfferModel>>>?) {
        if (response?.body() != null) {
            val code = response.code()
            val appResponse = response.body()
            listener.serviceResponse(code, appResponse, response.body()!!.MESSAGE)

        } else {
            // A 500 reply sends (500, null, raw error body). Because response is nullable, a null
            // response sends null for all three arguments.
            listener.serviceResponse(response?.code(), null, response?.errorBody()?.string())
        }
    }

}
