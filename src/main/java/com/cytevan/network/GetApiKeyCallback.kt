/*
 * Sends the result of the API key request, a GeneralResponse, to the listener as a code, an
 * optional body and a message. A transport failure is flagged with code 0.
 */
package com.cytevan.network

import com.cytevan.R
import com.cytevan.app.App
import com.cytevan.listener.ServiceResponseListener
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetApiKeyCallback(private val listener: ServiceResponseListener) :
    Callback<GeneralResponse> {

    override fun onFailure(call: Call<GeneralResponse>, t: Throwable?) {
        if (t is SocketTimeoutException)
            listener.serviceResponse(0, null, App.instance.getString(R.string.check_internet))
        else
            listener.serviceResponse(0, null, t?.message)
    }

    override fun onResponse(
        call: Call<GeneralResponse>,
        response: Response<GeneralResponse>?
    ) {
        // If the response itself were null, the safe calls would pass a null code, a null body and
        // a null message, not 0.
        if (response?.body() != null)
            listener.serviceResponse(response.code(), response.body(), response.body()?.MESSAGE)
        else
            listener.serviceResponse(response?.code(), null, response?.errorBody()?.string())
    }
}
