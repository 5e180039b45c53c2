/*
 * Relays each Retrofit outcome for an AppResponse of UserModel to the listener as one
 * serviceResponse call with a code, the body or null, and a message.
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

class UpdateUserSpendCallback(private val listener: ServiceResponseListener) : Callback<AppResponse<UserModel>> {

    override fun onFailure(call: Call<AppResponse<UserModel>>, t: Throwable?) {
        // No reply means code 0; a timeout maps to the localized check_internet text, and other
        // errors pass their message, which may be null.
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
        // Retrofit gives a null body for non-2xx replies, so that branch sends the raw error body
        // text instead.
        if (body != null) {
            listener.serviceResponse(response.code(), body, body.MESSAGE)
        } else listener.serviceResponse(
            response?.code(),
            null,
            response?.errorBody()?.string()
        )

    }

}
