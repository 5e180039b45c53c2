/*
 * Callback contract with a single no-argument onRefresh method for implementers.
 */
package com.cytevan.listener

interface FragmentRefreshListener{
    fun onRefresh()
}
