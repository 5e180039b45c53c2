package com.cytevan.utils

import android.view.View
import androidx.viewpager.widget.ViewPager
import kotlin.math.abs

/**
 * The page leaving to the left slides away as usual; the page coming from the right waits behind
 * it, fading in and growing from 75% to full size.
 */
class DepthTransformation : ViewPager.PageTransformer {

    override fun transformPage(page: View, position: Float) {
        when {
            position <= -1f || position >= 1f -> page.alpha = 0f
            position <= 0f -> {
                page.alpha = 1f
                page.translationX = 0f
                page.scaleX = 1f
                page.scaleY = 1f
            }
            else -> {
                val scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - abs(position))
                page.alpha = 1 - position
                page.translationX = -page.width * position
                page.scaleX = scale
                page.scaleY = scale
            }
        }
    }

    private companion object {
        const val MIN_SCALE = 0.75f
    }
}
