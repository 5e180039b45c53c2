package com.cytevan.widget

import android.view.View
import androidx.viewpager.widget.ViewPager

/**
 * Shows the pages as a stack of cards: the next ones wait behind the current page, each a little
 * smaller and lower, and the current page slides off to the left to uncover the next. Set with
 * reverseDrawingOrder = true so the current page is drawn on top.
 */
class ViewPagerStack : ViewPager.PageTransformer {

    override fun transformPage(page: View, position: Float) {
        if (position >= 0f) {
            val scale = 1f - STEP_SCALE * position
            page.translationX = -page.width * position
            page.translationY = STEP_OFFSET * page.resources.displayMetrics.density * position
            page.scaleX = scale
            page.scaleY = scale
            page.alpha = if (position < MAX_STACKED) 1f else 0f
        } else {
            page.translationX = 0f
            page.translationY = 0f
            page.scaleX = 1f
            page.scaleY = 1f
            page.alpha = 1f
        }
    }

    private companion object {
        const val STEP_SCALE = 0.08f
        const val STEP_OFFSET = 16f
        const val MAX_STACKED = 3f
    }
}
