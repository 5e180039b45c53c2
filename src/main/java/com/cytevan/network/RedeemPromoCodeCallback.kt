/*
 * Maps a Retrofit AppResponse<String> call result onto a single listener.serviceResponse call.
 * Failures with no HTTP reply use status 0 and a null body. Replies pass their HTTP code, and the
 * message comes from the body's MESSAGE when a body was parsed, or from the error body otherwise.
 */
package com.cytevan.network

import com.cytevan.R
import com.cytevan.app.App
import com.cytevan.listener.ServiceResponseListener
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RedeemPromoCodeCallback internal constructor(private val listener: ServiceResponseListener) : Callback<AppResponse<String>> {
    override fun onFailure(call: Call<AppResponse<String>>, t: Throwable?) {
        // Only a timeout gets the localized check-internet text; other failures, such as a refused
        // connection, pass t?.message, which may be null.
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
            val statusCode = response?.code()
            // string() reads the whole error body in one go, so the text is captured here before
            // the listener sees it.
            val errorMessage = response?.errorBody()?.string()
            listener.serviceResponse(statusCode, null, errorMessage)
        }
    }
}
