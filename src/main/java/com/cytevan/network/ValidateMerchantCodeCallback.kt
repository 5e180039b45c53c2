/*
 * Maps a Retrofit call returning a GeneralResponse onto one serviceResponse call on the listener,
 * whether the call fails, succeeds or returns an error.
 */
package com.cytevan.network

import com.cytevan.R
import com.cytevan.app.App
import com.cytevan.listener.ServiceResponseListener
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ValidateMerchantCodeCallback(private val listener: ServiceResponseListener) : Callback<GeneralResponse> {

    override fun onFailure(call: Call<GeneralResponse>, t: Throwable?) {
        // With no HTTP reply the code is 0, and timeouts show the localized check_internet string.
        if (t  is SocketTimeoutException) {
            listener.serviceResponse(
                0,
                null,
                App.instance.getString(R.string.check_internet)
            )
        } else listener.serviceResponse(0, null, t?.message)
    }

    override fun onResponse(
        call: Call<GeneralResponse>,
        response: Response<GeneralResponse>?
    ) {

        val body = response?.body()
        // With no parsed body the error body text is passed on; if response is null, the code and
        // message are null too.
        if (body != null) {
            listener.serviceResponse(response.code(), body, body.MESSAGE)
        } else listener.serviceResponse(
            response?.code(),
            null,
            response?.errorBody()?.string()
        )

    }

}
