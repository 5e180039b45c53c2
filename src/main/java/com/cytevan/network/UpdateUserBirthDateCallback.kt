/*
 * Routes the result of a call returning AppResponse<UserModel> into one listener.serviceResponse
 * call per callback. When a body was parsed, the UserModel payload travels with the HTTP code and
 * the body's MESSAGE. Otherwise the code and raw error text are sent with a null body, and
 * transport failures use status 0.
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

class UpdateUserBirthDateCallback internal constructor(private val listener: ServiceResponseListener) : Callback<AppResponse<UserModel>> {
    override fun onFailure(call: Call<AppResponse<UserModel>>, t: Throwable?) {
        // Only SocketTimeoutException is treated as a connectivity problem and given the localized
        // check-internet message.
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
            val statusCode = response?.code()
            // The error body is read as plain text, not parsed into AppResponse, so a JSON error
            // arrives as its raw string.
            val errorMessage = response?.errorBody()?.string()
            listener.serviceResponse(statusCode, null, errorMessage)
        }
    }
}
