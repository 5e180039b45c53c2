/*
 * Forwards the result of a Retrofit call returning an AppResponse of a single UserModel to a
 * ServiceResponseListener, as one serviceResponse call with code, wrapper and message.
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

class MembershipPriceCallback(val listener: ServiceResponseListener) : Callback<AppResponse<UserModel>> {

    override fun onFailure(call: Call<AppResponse<UserModel>>, t: Throwable?) {
        // A timeout becomes the localized check_internet text under code 0; other errors keep
        // their own message.
        if (t is SocketTimeoutException) {
            listener.serviceResponse(0, null, App.instance.getString(R.string.check_internet))
        } else {
            listener.serviceResponse(0, null, t?.message)
        }
    }

    override fun onResponse(call: Call<AppResponse<UserModel>>, response: Response<AppResponse<UserModel>>?) {
        if (response?.body() != null) {
            val code = response.code()
            val appResponse = response.body()
            listener.serviceResponse(code, appResponse, response.body()!!.MESSAGE)

        } else {
            // Reached for non-2xx replies or for a 2xx with no body, such as a 204, which reports
            // (204, null, null) because a successful reply has no error body.
            listener.serviceResponse(response?.code(), null, response?.errorBody()?.string())
        }
    }
}
