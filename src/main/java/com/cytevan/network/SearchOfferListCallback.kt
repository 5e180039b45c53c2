/*
 * Hands a Retrofit response carrying an AppResponse list of OfferModel to a
 * ServiceResponseListener. Success, HTTP error and transport failure all become
 * serviceResponse(code, payload, message).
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

class SearchOfferListCallback(val listener: ServiceResponseListener) : Callback<AppResponse<ArrayList<OfferModel>>> {

    override fun onFailure(call: Call<AppResponse<ArrayList<OfferModel>>>, t: Throwable?) {
        // A timed-out request reports code 0 with check_internet; any other throwable reports its
        // own message.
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
            // A 200 reply gives the listener 200, the full wrapper and the server's MESSAGE text.
            listener.serviceResponse(code, appResponse, response.body()!!.MESSAGE)

        } else {
            listener.serviceResponse(response?.code(), null, response?.errorBody()?.string())
        }
    }

}
