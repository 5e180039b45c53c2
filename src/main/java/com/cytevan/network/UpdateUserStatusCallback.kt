/*
 * Forwards each Retrofit result for an AppResponse of UserModel to the listener as exactly one
 * serviceResponse call.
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

class UpdateUserStatusCallback(private val listener: ServiceResponseListener) : Callback<AppResponse<UserModel>> {

    override fun onFailure(call: Call<AppResponse<UserModel>>, t: Throwable?) {
        // Timeouts yield the localized check_internet text; other failures report code 0 with t's
        // message, which is null when t is null.
        if (t  is SocketTimeoutException) {
            listener.serviceResponse(
                0,
                null,
                App.instance.getString(R.string.check_internet)
            )
        } else listener.serviceResponse(0, null, t?.message)
    }

    override fun onResponse(
        call: Call<AppResponse<UserModel>>,
        response: Response<AppResponse<UserModel>>?
    ) {

        val body = response?.body()
        // Non-2xx replies carry a null body, so the listener gets the HTTP code plus the error
        // body read as a string.
        if (body != null) {
            listener.serviceResponse(response.code(), body, body.MESSAGE)
        } else listener.serviceResponse(
            response?.code(),
            null,
            response?.errorBody()?.string()
        )

    }

}
