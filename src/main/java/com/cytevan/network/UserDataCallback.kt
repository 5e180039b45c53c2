/*
 * Hands the outcome of a user data request, an AppResponse carrying a UserModel, to the listener
 * as a status code (0 on failure, possibly null), the body or null, and a message.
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

class UserDataCallback(private val listener: ServiceResponseListener) :
    Callback<AppResponse<UserModel>> {
    // here, we will handle all the response, coming from the server
    override fun onFailure(call: Call<AppResponse<UserModel>>, t: Throwable?) {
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
        // A non-2xx reply ends up here because Retrofit gives no body for it, so the listener sees
        // the HTTP code with null data and the error body text.
        if (response == null || baseResponse == null) {
            listener.serviceResponse(response?.code(), null, response?.errorBody()?.string())
        } else {
            // For a reply with a parsed body, for example status 200, the listener receives (200,
            // body, body.MESSAGE); the UserModel stays inside the AppResponse.
            listener.serviceResponse(response.code(), baseResponse, baseResponse.MESSAGE)
        }
    }

}
