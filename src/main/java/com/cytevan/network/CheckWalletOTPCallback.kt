/*
 * Relays the result of a wallet OTP check, whose payload is an Int, to the listener in one call. A
 * parsed reply brings its status code and MESSAGE. A failed transport brings code 0.
 */
package com.cytevan.network

import com.cytevan.R
import com.cytevan.app.App
import com.cytevan.listener.ServiceResponseListener
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CheckWalletOTPCallback(private val listener: ServiceResponseListener) :
    Callback<AppResponse<Int>> {

    /**
     * 0 is never an HTTP status, so it keeps transport failures apart from server replies. A
     * timeout swaps the exception text for the check_internet string.
     */
    override fun onFailure(call: Call<AppResponse<Int>>, t: Throwable?) {
        if (t is SocketTimeoutException)
            listener.serviceResponse(0, null, App.instance.getString(R.string.check_internet))
        else
            listener.serviceResponse(0, null, t?.message)
    }

    override fun onResponse(call: Call<AppResponse<Int>>, response: Response<AppResponse<Int>>?) {
        if (response?.body() != null)
            listener.serviceResponse(response.code(), response.body(), response.body()?.MESSAGE)
        else
            listener.serviceResponse(response?.code(), null, response?.errorBody()?.string())
    }
}
