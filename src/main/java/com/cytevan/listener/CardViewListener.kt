/*
 * Callback contract exposing CardViews by position, their count and a base elevation.
 */
package com.cytevan.listener

import androidx.cardview.widget.CardView

interface CardViewListener {
    val baseElevation: Float
    fun getCardViewAt(position: Int): CardView
    val count: Int
}
