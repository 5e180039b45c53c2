/*
 * Callback taking one Boolean that is true when the scroll is upward.
 */
package com.cytevan.listener

interface ScrollListener {
    fun scrollStateChanged(isScrollUp: Boolean)
}
