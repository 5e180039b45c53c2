/*
 * Forwards the result of a rate-offer call, typed as GeneralResponse, to the listener as a single
 * serviceResponse(code, data, message) call per request.
 */
package com.cytevan.network

import com.cytevan.R
import com.cytevan.app.App
import com.cytevan.listener.ServiceResponseListener
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RateOfferCallback(private val listener: ServiceResponseListener) : Callback<GeneralResponse> {
    // here, we will handle all the response, coming from the server
    override fun onFailure(call: Call<GeneralResponse>, t: Throwable?) {
        // Status 0 tells the listener that no HTTP reply arrived.
        if (t is SocketTimeoutException) {
            listener.serviceResponse(0, null, App.instance.getString(R.string.check_internet))
        } else {
            listener.serviceResponse(0, null, t?.message)
        }
    }

    override fun onResponse(call: Call<GeneralResponse>, response: Response<GeneralResponse>?) {
        val baseResponse = response?.body()
        if (response == null || baseResponse == null) {
            listener.serviceResponse(response?.code(), null, response?.errorBody()?.string())
        } else {
            // The listener gets the HTTP code, the parsed GeneralResponse and its MESSAGE field;
            // for example, a 200 reply with a body passes (200, body, body.MESSAGE).
            listener.serviceResponse(response.code(), baseResponse, baseResponse.MESSAGE)
        }
    }
}
