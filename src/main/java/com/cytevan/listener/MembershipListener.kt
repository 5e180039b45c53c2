/*
 * Callback taking one Boolean flag that reports whether the membership changed.
 */
package com.cytevan.listener

interface MembershipListener{
    fun changeMambership(isMembershipChanged: Boolean)

}
