/*
 * Delivers wallet list results, an AppResponse wrapping an OfferModel list, to the listener,
 * splitting outcomes into transport failure (status 0), error reply (code plus error text) and
 * parsed reply (code, body and its MESSAGE).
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

class WalletListCallback(private val listener: ServiceResponseListener) :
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
        if (response == null || baseResponse == null) { // getting null response from the server
            // The null body also covers non-2xx HTTP replies, where Retrofit puts the payload in
            // errorBody; its text is handed over as the message, so the listener may receive raw
            // server output rather than a MESSAGE value.
            listener.serviceResponse(response?.code(), null, response?.errorBody()?.string())
        } else {
            listener.serviceResponse(response.code(), baseResponse, baseResponse.MESSAGE)
        }
    }
}
