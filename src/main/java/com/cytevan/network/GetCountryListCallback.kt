/*
 * Returns a fetched country list, an ArrayList of CountryDataModel in an AppResponse, to the
 * listener. The listener reads a parsed reply from its status, body and MESSAGE. It reads an
 * unparsed reply from status and error text, and a network failure from code 0.
 */
package com.cytevan.network

import com.cytevan.R
import com.cytevan.app.App
import com.cytevan.listener.ServiceResponseListener
import com.cytevan.model.CountryDataModel
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetCountryListCallback(private val listener: ServiceResponseListener) :
    Callback<AppResponse<ArrayList<CountryDataModel>>> {

    override fun onFailure(
        call: Call<AppResponse<ArrayList<CountryDataModel>>>,
        t: Throwable?
    ) {
        // Timeouts are shown with the localized check_internet string. Any other exception gives
        // its message, possibly null.
        if (t is SocketTimeoutException)
            listener.serviceResponse(0, null, App.instance.getString(R.string.check_internet))
        else
            listener.serviceResponse(0, null, t?.message)
    }

    override fun onResponse(
        call: Call<AppResponse<ArrayList<CountryDataModel>>>,
        response: Response<AppResponse<ArrayList<CountryDataModel>>>?
    ) {
        // Retrofit sets body only for successful replies, so a 500 arrives as code 500, a null
        // body and the server's error text.
        if (response?.body() != null)
            listener.serviceResponse(response.code(), response.body(), response.body()?.MESSAGE)
        else
            listener.serviceResponse(response?.code(), null, response?.errorBody()?.string())
    }
}
