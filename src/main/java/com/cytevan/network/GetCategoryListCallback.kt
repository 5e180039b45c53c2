/*
 * Returns a fetched category list, an ArrayList of CategoryModel wrapped in AppResponse, to the
 * listener in one call. A reply with a body brings its status and MESSAGE. Errors bring their
 * status and raw text. Failures that get no reply are reported as code 0.
 */
package com.cytevan.network

import com.cytevan.R
import com.cytevan.app.App
import com.cytevan.listener.ServiceResponseListener
import com.cytevan.model.CategoryModel
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetCategoryListCallback(private val listener: ServiceResponseListener) :
    Callback<AppResponse<ArrayList<CategoryModel>>> {

    /**
     * A SocketTimeoutException maps to the localized check_internet text. Other throwables forward
     * their message.
     */
    override fun onFailure(
        call: Call<AppResponse<ArrayList<CategoryModel>>>,
        t: Throwable?
    ) {
        if (t is SocketTimeoutException)
            listener.serviceResponse(0, null, App.instance.getString(R.string.check_internet))
        else
            listener.serviceResponse(0, null, t?.message)
    }

    override fun onResponse(
        call: Call<AppResponse<ArrayList<CategoryModel>>>,
        response: Response<AppResponse<ArrayList<CategoryModel>>>?
    ) {
        // The list inside the body is passed as received, so it may be empty when the server
        // returns no categories.
        if (response?.body() != null)
            listener.serviceResponse(response.code(), response.body(), response.body()?.MESSAGE)
        else
            listener.serviceResponse(response?.code(), null, response?.errorBody()?.string())
    }
}
