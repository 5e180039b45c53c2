/*
 * Callback receiving two flags: whether location is enabled and whether permission was declined.
 */
package com.cytevan.listener

interface LocationEnableListener {
    fun enableLocation(isLocationEnable: Boolean, isDeclinePermission: Boolean)

}
