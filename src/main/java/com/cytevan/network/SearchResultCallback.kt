/*
 * Delivers search results, an AppResponse wrapping a list of OfferModel, to the listener; network
 * failures map to status 0 with a message, and HTTP replies map to their code with either the
 * parsed body or the error text.
 */
package com.cytevan.network

import com.cytevan.R
import com.cytevan.app.App
import com.cytevan.listener.ServiceResponseListener
import com.cytevan.model.OfferModel
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SearchResultCallback(private val listener: ServiceResponseListener) :
    Callback<AppResponse<ArrayList<OfferModel>>> {
    // here, we will handle all the response, coming from the server
    override fun onFailure(call: Call<AppResponse<ArrayList<OfferModel>>>, t: Throwable?) {
        if (t is SocketTimeoutException) {
            listener.serviceResponse(0, null, App.instance.getString(R.string.check_internet))
        } else {
            listener.serviceResponse(0, null, t?.message)
        }
    }

    override fun onResponse(
        call: Call<AppResponse<ArrayList<OfferModel>>>,
        response: Response<AppResponse<ArrayList<OfferModel>>>?
    ) {
        val baseResponse = response?.body()
        // Either the response object is missing or Retrofit produced no body, as happens for
        // non-2xx replies; errorBody()?.string() reads the error stream as text, which OkHttp
        // allows only once.
        if (response == null || baseResponse == null) {
            listener.serviceResponse(response?.code(), null, response?.errorBody()?.string())
        } else {
            listener.serviceResponse(response.code(), baseResponse, baseResponse.MESSAGE)
        }
    }
}
