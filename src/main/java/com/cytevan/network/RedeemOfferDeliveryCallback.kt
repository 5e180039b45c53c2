/*
 * Relays the outcome of an AppResponse<String> call to the listener as (status, body, message).
 * Timeouts and refused connections both map to status 0 with the check-internet text, and any
 * other failure passes its own message.
 */
package com.cytevan.network

import com.cytevan.R
import com.cytevan.app.App
import com.cytevan.listener.ServiceResponseListener
import java.net.ConnectException
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RedeemOfferDeliveryCallback internal constructor(private val listener: ServiceResponseListener) : Callback<AppResponse<String>> {
    override fun onFailure(call: Call<AppResponse<String>>, t: Throwable?) {
        if (t is SocketTimeoutException || t is ConnectException)
            listener.serviceResponse(0, null, App.instance.resources.getString(R.string.check_internet))
        else
            listener.serviceResponse(0, null, t?.message)
    }

    override fun onResponse(call: Call<AppResponse<String>>, response: Response<AppResponse<String>>) {
        // The assert only checks when JVM assertions are enabled; otherwise a null body goes on as
        // a null body and a null message, and the error body is never read.
        assert(response.body() != null)
        listener.serviceResponse(response.code(), response.body(), response.body()?.MESSAGE)
    }
}
