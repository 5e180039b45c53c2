/*
 * Relays the reply to a wallet OTP request, an AppResponse with a UserModel, to the listener in
 * one serviceResponse call per request.
 */
package com.cytevan.network

import com.cytevan.R
import com.cytevan.app.App
import com.cytevan.listener.ServiceResponseListener
import com.cytevan.model.UserModel
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WalletOtpCallback(private val listener: ServiceResponseListener) :
    Callback<AppResponse<UserModel>> {
    // here, we will handle all the response, coming from the server
    override fun onFailure(call: Call<AppResponse<UserModel>>, t: Throwable?) {
        // No HTTP status exists on this path, so code 0 is sent with null data; a timeout becomes
        // the localized check_internet text, and any other throwable gives its message, possibly
        // null.
        if (t is SocketTimeoutException) {
            listener.serviceResponse(0, null, App.instance.getString(R.string.check_internet))
        } else {
            listener.serviceResponse(0, null, t?.message)
        }
    }

    override fun onResponse(
        call: Call<AppResponse<UserModel>>,
        response: Response<AppResponse<UserModel>>?
    ) {
        val baseResponse = response?.body()
        if (response == null || baseResponse == null) {
            listener.serviceResponse(response?.code(), null, response?.errorBody()?.string())
        } else {
            // Only this branch passes a non-null data object, so a listener can tell a parsed
            // reply from an error by that argument.
            listener.serviceResponse(response.code(), baseResponse, baseResponse.MESSAGE)
        }
    }

}
