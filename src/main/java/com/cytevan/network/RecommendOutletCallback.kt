/*
 * Turns the Retrofit result of a call whose AppResponse payload is a String into one
 * listener.serviceResponse(status, body, message) call. Failures without an HTTP reply report
 * status 0 and no body, while HTTP replies pass their code with either the parsed body and its
 * MESSAGE or the raw error text.
 */
package com.cytevan.network

import com.cytevan.R
import com.cytevan.app.App
import com.cytevan.listener.ServiceResponseListener
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RecommendOutletCallback internal constructor(private val listener: ServiceResponseListener) : Callback<AppResponse<String>> {
    override fun onFailure(call: Call<AppResponse<String>>, t: Throwable?) {
        // A timeout shows the localized check-internet text instead of the exception's own
        // message.
        if (t is SocketTimeoutException)
            listener.serviceResponse(0, null, App.instance.getString(R.string.check_internet))
        else
            listener.serviceResponse(0, null, t?.message)
    }

    override fun onResponse(call: Call<AppResponse<String>>, response: Response<AppResponse<String>>?) {
        if (response?.body() != null) {
            val statusCode = response.code()
            listener.serviceResponse(statusCode, response.body(), response.body()?.MESSAGE)
        } else {
            // Retrofit leaves body() null for non-2xx replies and empty 2xx ones, so a 404 reaches
            // the listener as (404, null, error body text).
            val statusCode = response?.code()
            val errorMessage = response?.errorBody()?.string()
            listener.serviceResponse(statusCode, null, errorMessage)
        }
    }
}
