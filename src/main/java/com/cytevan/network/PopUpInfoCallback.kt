/*
 * Reports the result of a Retrofit call for an AppResponse list of PopUpModel to a
 * ServiceResponseListener. It also treats ConnectException as a connectivity failure and always
 * forwards response.body(), which may be null.
 */
package com.cytevan.network

import com.cytevan.R
import com.cytevan.app.App
import com.cytevan.listener.ServiceResponseListener
import com.cytevan.model.PopUpModel

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.util.ArrayList

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PopUpInfoCallback(val listener: ServiceResponseListener) : Callback<AppResponse<ArrayList<PopUpModel>>> {

    override fun onFailure(call: Call<AppResponse<ArrayList<PopUpModel>>>, t: Throwable?) {
        // A refused connection and a timeout both show check_internet with code 0.
        if (t is SocketTimeoutException || t is ConnectException) {
            listener.serviceResponse(0, null, App.instance.resources.getString(R.string.check_internet))
        } else {
            listener.serviceResponse(0, null, t?.message)
        }
    }

    override fun onResponse(call: Call<AppResponse<ArrayList<PopUpModel>>>, response: Response<AppResponse<ArrayList<PopUpModel>>>) {
        val hasResponse = response.body() != null

        assert(hasResponse)
        // A non-2xx reply reaches the listener as (code, null, null), because body() is then null
        // and MESSAGE is read through a safe call.
        listener.serviceResponse(response.code(), response.body(), response.body()?.MESSAGE)
    }

}
