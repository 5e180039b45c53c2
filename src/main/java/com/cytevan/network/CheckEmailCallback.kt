/*
 * Passes the outcome of an email check, whose payload is a String, to the listener as a code, an
 * optional parsed response and a message. Failures before any reply arrives are marked by code 0.
 */
package com.cytevan.network

import com.cytevan.R
import com.cytevan.app.App
import com.cytevan.listener.ServiceResponseListener
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CheckEmailCallback(private val listener: ServiceResponseListener) :
    Callback<AppResponse<String>> {

    override fun onFailure(call: Call<AppResponse<String>>, t: Throwable?) {
        if (t is SocketTimeoutException)
            listener.serviceResponse(0, null, App.instance.getString(R.string.check_internet))
        else
            listener.serviceResponse(0, null, t?.message)
    }

    override fun onResponse(
        call: Call<AppResponse<String>>,
        response: Response<AppResponse<String>>?
    ) {
        // Retrofit converts a body only for successful replies. A 404 therefore lands in the else
        // branch and is reported as code 404, a null body and the raw error text.
        if (response?.body() != null)
            listener.serviceResponse(response.code(), response.body(), response.body()?.MESSAGE)
        else
            listener.serviceResponse(response?.code(), null, response?.errorBody()?.string())
    }
}
