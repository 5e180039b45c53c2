package com.footyaddicts.listeners

interface RuntimePermissionStatus {
    /**
     * Accept: every permission asked is held. Denied: refused this time. Decline: refused with
     * "don't ask again", so asking again shows nothing.
     */
    fun permissionAccept()
    fun permissionDenied()
    fun permissionDecline()
}
