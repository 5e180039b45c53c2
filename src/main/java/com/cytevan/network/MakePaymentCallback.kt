/*
 * Relays a payment request's result, typed as GeneralResponse, to the listener: failures with no
 * HTTP reply report status 0 and a message, while replies report their own status code.
 */
package com.cytevan.network

import com.cytevan.R
import com.cytevan.app.App
import com.cytevan.listener.ServiceResponseListener
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MakePaymentCallback(private val listener: ServiceResponseListener) : Callback<GeneralResponse> {
    // here, we will handle all the response, coming from the server
    override fun onFailure(call: Call<GeneralResponse>, t: Throwable?) {
        if (t is SocketTimeoutException) {
            listener.serviceResponse(0, null, App.instance.getString(R.string.check_internet))
        } else {
            listener.serviceResponse(0, null, t?.message)
        }
    }

    override fun onResponse(call: Call<GeneralResponse>, response: Response<GeneralResponse>?) {
        val baseResponse = response?.body()
        // Retrofit leaves body() null for non-2xx replies, so server errors land here with null
        // data and the raw error body text as the message; a missing response gives a null code.
        if (response == null || baseResponse == null) {
            listener.serviceResponse(response?.code(), null, response?.errorBody()?.string())
        } else {
            listener.serviceResponse(response.code(), baseResponse, baseResponse.MESSAGE)
        }
    }
}
