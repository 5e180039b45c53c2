/*
 * Turns the result of a Retrofit call for an AppResponse list of OfferModel into one
 * serviceResponse(code, payload, message) call on the listener, whichever of onResponse or
 * onFailure Retrofit invokes.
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

class FavouriteListCallback(val listener: ServiceResponseListener) : Callback<AppResponse<ArrayList<OfferModel>>> {

    override fun onFailure(call: Call<AppResponse<ArrayList<OfferModel>>>, t: Throwable?) {
        // Timeouts get the localized check_internet text, and code 0 means no HTTP status was
        // received.
        if (t is SocketTimeoutException) {
            listener.serviceResponse(0, null, App.instance.getString(R.string.check_internet))
        } else {
            listener.serviceResponse(0, null, t?.message)
        }
    }

    override fun onResponse(call: Call<AppResponse<ArrayList<OfferModel>>>, response: Response<AppResponse<ArrayList<OfferModel>>>?) {
        // Retrofit gives a null body for non-2xx replies, so a 404 takes the else branch as (404,
        // null, error body text).
        if (response?.body() != null) {
            val code = response.code()
            val appResponse = response.body()
            listener.serviceResponse(code, appResponse, response.body()!!.MESSAGE)
        } else {
            listener.serviceResponse(response?.code(), null, response?.errorBody()?.string())
        }
    }

}
