/*
 * Reports each outcome of a Retrofit call for an AppResponse of UserModel to the listener through
 * one serviceResponse call.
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

class ValidateUserCallback(private val listener: ServiceResponseListener) : Callback<AppResponse<UserModel>> {

    override fun onFailure(call: Call<AppResponse<UserModel>>, t: Throwable?) {
        // A timeout is shown with the check_internet resource text, and the status stays 0 because
        // no reply came back.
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
        // The parsed body's MESSAGE field becomes the message; otherwise the error body text is
        // read, which consumes that stream.
        if (body != null) {
            listener.serviceResponse(response.code(), body, body.MESSAGE)
        } else listener.serviceResponse(
            response?.code(),
            null,
            response?.errorBody()?.string()
        )

    }

}
