/*
 * Passes the outcome of a Retrofit call typed GeneralResponse to the listener as one
 * serviceResponse call with a code, the body and a message.
 */
package com.cytevan.network

import com.cytevan.R
import com.cytevan.app.App
import com.cytevan.listener.ServiceResponseListener
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ValidateWalletCodeCallback(private val listener: ServiceResponseListener) : Callback<GeneralResponse> {

    override fun onFailure(call: Call<GeneralResponse>, t: Throwable?) {
        // Timeouts show the check_internet text and other failures their own message; both use
        // code 0 and a null body.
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
        // A non-null body implies a response, so its code is read directly; otherwise the error
        // body string is forwarded.
        if (body != null) {
            listener.serviceResponse(response.code(), body, body.MESSAGE)
        } else listener.serviceResponse(
            response?.code(),
            null,
            response?.errorBody()?.string()
        )

    }

}
