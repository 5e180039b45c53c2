/*
 * Hands the result of a profile edit, which carries a UserModel, back to the listener. Success and
 * error replies both keep their HTTP status. Transport failures are reported with code 0 and a
 * readable message.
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

class EditUserProfileCallback(private val listener: ServiceResponseListener) :
    Callback<AppResponse<UserModel>> {

    override fun onFailure(call: Call<AppResponse<UserModel>>, t: Throwable?) {
        if (t is SocketTimeoutException)
            listener.serviceResponse(0, null, App.instance.getString(R.string.check_internet))
        else
            listener.serviceResponse(0, null, t?.message)
    }

    override fun onResponse(
        call: Call<AppResponse<UserModel>>,
        response: Response<AppResponse<UserModel>>?
    ) {
        // For example, a 200 reply with a body gives code 200, the whole AppResponse holding the
        // UserModel, and its MESSAGE. Without a body, the error text takes the place of MESSAGE.
        if (response?.body() != null)
            listener.serviceResponse(response.code(), response.body(), response.body()?.MESSAGE)
        else
            listener.serviceResponse(response?.code(), null, response?.errorBody()?.string())
    }
}
