/*
 * Passes the outcome of a subcategory list request, an AppResponse holding a list of
 * SubCategoryModel, to the listener through one serviceResponse call.
 */
package com.cytevan.network

import com.cytevan.R
import com.cytevan.app.App
import com.cytevan.listener.ServiceResponseListener
import com.cytevan.model.SubCategoryModel
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SubcategoryListCallback(private val listener: ServiceResponseListener) :
    Callback<AppResponse<ArrayList<SubCategoryModel>>> {
    // here, we will handle all the response, coming from the server
    override fun onFailure(call: Call<AppResponse<ArrayList<SubCategoryModel>>>, t: Throwable?) {
        // A SocketTimeoutException is reported with the app's check_internet string from
        // App.instance; other throwables pass their own message, and code 0 tells the listener
        // there is no HTTP status.
        if (t is SocketTimeoutException) {
            listener.serviceResponse(0, null, App.instance.getString(R.string.check_internet))
        } else {
            listener.serviceResponse(0, null, t?.message)
        }
    }

    override fun onResponse(
        call: Call<AppResponse<ArrayList<SubCategoryModel>>>,
        response: Response<AppResponse<ArrayList<SubCategoryModel>>>?
    ) {
        val baseResponse = response?.body()
        if (response == null || baseResponse == null) {
            listener.serviceResponse(response?.code(), null, response?.errorBody()?.string())
        } else {
            // The whole AppResponse is passed as data, not just its list, together with its
            // MESSAGE text.
            listener.serviceResponse(response.code(), baseResponse, baseResponse.MESSAGE)
        }
    }
}
