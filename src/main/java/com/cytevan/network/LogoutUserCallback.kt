/*
 * Turns the outcome of a logout request, whose payload is an AppResponse of String, into one
 * serviceResponse call on the listener, with status 0 for transport failures and the HTTP code
 * when a reply arrived.
 */
package com.cytevan.network

import com.cytevan.R
import com.cytevan.app.App
import com.cytevan.listener.ServiceResponseListener
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LogoutUserCallback(private val listener: ServiceResponseListener) :
    Callback<AppResponse<String>> {
    // here, we will handle all the response, coming from the server
    override fun onFailure(call: Call<AppResponse<String>>, t: Throwable?) {
        // A timeout gets a localized connectivity message instead of the exception text; any other
        // failure passes t?.message, which is null when t or its message is null.
        if (t is SocketTimeoutException) {
            listener.serviceResponse(0, null, App.instance.getString(R.string.check_internet))
        } else {
            listener.serviceResponse(0, null, t?.message)
        }
    }

    override fun onResponse(
        call: Call<AppResponse<String>>,
        response: Response<AppResponse<String>>?
    ) {
        val baseResponse = response?.body()
        if (response == null || baseResponse == null) {
            listener.serviceResponse(response?.code(), null, response?.errorBody()?.string())
        } else {
            listener.serviceResponse(response.code(), baseResponse, baseResponse.MESSAGE)
        }
    }

}
