/*
 * Delivers the outcome of a Retrofit request for an AppResponse of FeaturedOfferModel items to a
 * ServiceResponseListener. A success, an HTTP error and a network failure each end in a single
 * serviceResponse call.
 */
package com.cytevan.network

import com.cytevan.R
import com.cytevan.app.App
import com.cytevan.listener.ServiceResponseListener
import com.cytevan.model.FeaturedOfferModel

import java.net.SocketTimeoutException
import java.util.ArrayList

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FeaturedListCallback(val listener: ServiceResponseListener) : Callback<AppResponse<ArrayList<FeaturedOfferModel>>> {

    override fun onFailure(call: Call<AppResponse<ArrayList<FeaturedOfferModel>>>, t: Throwable?) {
        // Only SocketTimeoutException maps to the check_internet string; any other throwable
        // passes its own message, which may be null.
        if (t is SocketTimeoutException) {
            listener.serviceResponse(0, null, App.instance.getString(R.string.check_internet))
        } else {
            listener.serviceResponse(0, null, t?.message)
        }
    }

    override fun onResponse(call: Call<AppResponse<ArrayList<FeaturedOfferModel>>>, response: Response<AppResponse<ArrayList<FeaturedOfferModel>>>?) {
        if (response?.body() != null) {
            val code = response.code()
            val appResponse = response.body()
            listener.serviceResponse(code, appResponse, response.body()!!.MESSAGE)
        } else {
            // errorBody().string() reads the error stream, so its text can be taken only once; the
            // payload slot stays null.
            listener.serviceResponse(response?.code(), null, response?.errorBody()?.string())
        }
    }

}
