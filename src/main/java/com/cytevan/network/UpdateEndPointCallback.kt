/*
 * Forwards the result of a call returning GeneralResponse to the listener, and each callback makes
 * exactly one serviceResponse call. Transport failures arrive as status 0 with no body. HTTP
 * replies carry their code plus either the parsed body and its MESSAGE or the raw error text.
 */
package com.cytevan.network

import com.cytevan.R
import com.cytevan.app.App
import com.cytevan.listener.ServiceResponseListener
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UpdateEndPointCallback internal constructor(private val listener: ServiceResponseListener) : Callback<GeneralResponse> {
    override fun onFailure(call: Call<GeneralResponse>, t: Throwable?) {
        if (t is SocketTimeoutException)
            listener.serviceResponse(0, null, App.instance.getString(R.string.check_internet))
        else
            listener.serviceResponse(0, null, t?.message)
    }

    override fun onResponse(call: Call<GeneralResponse>, response: Response<GeneralResponse>?) {
        // A parsed body exists only for a 2xx reply with content, so a 500 lands in the else
        // branch as (500, null, error text).
        if (response?.body() != null) {
            val statusCode = response.code()
            listener.serviceResponse(statusCode, response.body(), response.body()?.MESSAGE)
        } else {
            val statusCode = response?.code()
            val errorMessage = response?.errorBody()?.string()
            listener.serviceResponse(statusCode, null, errorMessage)
        }
    }
}
