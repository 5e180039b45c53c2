/*
 * Callback reporting a clicked position together with an untyped, nullable payload object.
 */
package com.cytevan.listener

interface ItemClickListener {
    fun onItemClick(position: Int, obj: Any?)
}
