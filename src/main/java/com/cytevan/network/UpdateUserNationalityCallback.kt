/*
 * Hands the result of an AppResponse<UserModel> call to the listener through a single
 * serviceResponse call. onResponse picks between the parsed body with its MESSAGE and the error
 * body text, keeping the HTTP code either way. onFailure substitutes status 0 and a null body.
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

class UpdateUserNationalityCallback internal constructor(private val listener: ServiceResponseListener) : Callback<AppResponse<UserModel>> {
    override fun onFailure(call: Call<AppResponse<UserModel>>, t: Throwable?) {
        // A timeout is reported with the app's check-internet string, read through App.instance,
        // rather than the exception text.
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
            // A 400 whose error body holds a validation text reaches the listener as (400, null,
            // that text), leaving the caller to interpret it.
            val statusCode = response?.code()
            val errorMessage = response?.errorBody()?.string()
            listener.serviceResponse(statusCode, null, errorMessage)
        }
    }
}
