/*
 * Sets an oval outline on the view and clips drawing to it, so the image shows as a circle.
 */
package com.cytevan.widget

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.min

/**
 * An ImageView clipped to the largest circle centred in it.
 */
class CircularImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {

    init {
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // Example: a 200x120 view gives d = 120 and the oval (40, 0, 160, 120), centred
                // across the width.
                val d = min(view.width, view.height)
                val left = (view.width - d) / 2
                val top = (view.height - d) / 2
                outline.setOval(left, top, left + d, top + d)
            }
        }
        clipToOutline = true
    }
}
