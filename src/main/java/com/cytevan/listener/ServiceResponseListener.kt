/*
 * Callback delivering a nullable status code, response object and error message in one call.
 */
package com.cytevan.listener

interface ServiceResponseListener{
    fun serviceResponse(resStatus: Int?,objectRes: Any?,errorMessage:String?)

}
