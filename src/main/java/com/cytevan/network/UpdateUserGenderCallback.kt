/*
 * Reports a call returning AppResponse<UserModel> to the listener in a uniform (status, body,
 * message) shape. The body slot is filled only when Retrofit parsed one. Status 0 marks a call
 * that never got an HTTP reply, and the message then comes from the exception or the
 * check-internet string.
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

class UpdateUserGenderCallback internal constructor(private val listener: ServiceResponseListener) : Callback<AppResponse<UserModel>> {
    override fun onFailure(call: Call<AppResponse<UserModel>>, t: Throwable?) {
        // Other exception types pass t?.message straight through, so the listener may receive a
        // null message with status 0.
        if (t is SocketTimeoutException)
            listener.serviceResponse(0, null, App.instance.getString(R.string.check_internet))
        else
            listener.serviceResponse(0, null, t?.message)
    }

    override fun onResponse(call: Call<AppResponse<UserModel>>, response: Response<AppResponse<UserModel>>?) {
        if (response?.body() != null) {
            val statusCode = response.code()
            listener.serviceResponse(statusCode, response.body(), response.body()?.MESSAGE)
        } else {
            // This branch covers both error codes and successful replies with no content, such as
            // a 204, which gives (204, null, null or empty text).
            val statusCode = response?.code()
            val errorMessage = response?.errorBody()?.string()
            listener.serviceResponse(statusCode, null, errorMessage)
        }
    }
}
