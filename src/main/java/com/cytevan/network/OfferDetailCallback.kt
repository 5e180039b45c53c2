/*
 * Passes the outcome of a Retrofit call for an AppResponse holding one OfferDetailModel to a
 * ServiceResponseListener. onResponse and onFailure each end in exactly one serviceResponse call.
 */
package com.cytevan.network

import com.cytevan.R
import com.cytevan.app.App
import com.cytevan.listener.ServiceResponseListener
import com.cytevan.model.OfferDetailModel

import java.net.SocketTimeoutException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OfferDetailCallback(val listener: ServiceResponseListener) : Callback<AppResponse<OfferDetailModel>> {
    override fun onResponse(call: Call<AppResponse<OfferDetailModel>>, response: Response<AppResponse<OfferDetailModel>>?) {
        // A parsed body means a 2xx reply, so its code and MESSAGE go to the listener along with
        // the whole wrapper.
        if (response?.body() != null) {
            val code = response.code()
            val appResponse = response.body()
            listener.serviceResponse(code, appResponse, response.body()!!.MESSAGE)

        } else {
            listener.serviceResponse(response?.code(), null, response?.errorBody()?.string())
        }
    }

    override fun onFailure(call: Call<AppResponse<OfferDetailModel>>, t: Throwable?) {
        // A failure has no status, so code 0 is sent, with check_internet for a timeout or the
        // throwable's message otherwise.
        if (t is SocketTimeoutException) {
            listener.serviceResponse(0, null, App.instance.getString(R.string.check_internet))
        } else {
            listener.serviceResponse(0, null, t?.message)
        }
    }

}
