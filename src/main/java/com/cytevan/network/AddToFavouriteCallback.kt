/*
 * Reports the result of an add-to-favourite request, whose payload is an Int, to the given
 * listener through exactly one serviceResponse call. Transport failures arrive with code 0 and no
 * body, and HTTP replies arrive with their real status code.
 */
package com.cytevan.network

import com.cytevan.R
import com.cytevan.app.App
import com.cytevan.listener.ServiceResponseListener
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddToFavouriteCallback(private val listener: ServiceResponseListener) :
    Callback<AppResponse<Int>> {

    /**
     * A socket timeout is reported with the app's localized check_internet text. Any other failure
     * passes its own message, which can be null.
     */
    override fun onFailure(call: Call<AppResponse<Int>>, t: Throwable?) {
        if (t is SocketTimeoutException)
            listener.serviceResponse(0, null, App.instance.getString(R.string.check_internet))
        else
            listener.serviceResponse(0, null, t?.message)
    }

    override fun onResponse(call: Call<AppResponse<Int>>, response: Response<AppResponse<Int>>?) {
        if (response?.body() != null)
            listener.serviceResponse(response.code(), response.body(), response.body()?.MESSAGE)
        else
            listener.serviceResponse(response?.code(), null, response?.errorBody()?.string())
    }
}
