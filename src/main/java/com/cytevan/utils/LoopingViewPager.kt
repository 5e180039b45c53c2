package com.cytevan.utils

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager that loops over a LoopingPagerAdapter (jumping, unseen, from the copy at either end
 * to its twin once a swipe settles) and turns to the next page every 5 s until pauseAutoScroll().
 * setScrollDurationFactor slows (> 1) or speeds (< 1) page turns.
 */
class LoopingViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    private var isAutoScroll = true
    private var scroller: FactorScroller? = null
    private val autoScrollTask = Runnable {
        jumpFromCopy()
        val count = adapter?.count ?: 0
        if (count > 1) setCurrentItem((currentItem + 1) % count, true)
        scheduleAutoScroll()
    }

    init {
        addOnPageChangeListener(object : SimpleOnPageChangeListener() {
            override fun onPageScrollStateChanged(state: Int) {
                if (state == SCROLL_STATE_DRAGGING) removeCallbacks(autoScrollTask)
                if (state != SCROLL_STATE_IDLE) return
                jumpFromCopy()
                scheduleAutoScroll()
            }
        })
    }

    /** From the copy of the last item (page 0) or of the first (the last page) to its twin. */
    private fun jumpFromCopy() {
        val looping = adapter as? LoopingPagerAdapter<*> ?: return
        if (!looping.isLooping) return
        when (currentItem) {
            0 -> setCurrentItem(looping.count - 2, false)
            looping.count - 1 -> setCurrentItem(1, false)
        }
    }

    override fun setAdapter(adapter: PagerAdapter?) {
        super.setAdapter(adapter)
        if ((adapter as? LoopingPagerAdapter<*>)?.isLooping == true) setCurrentItem(1, false)
        scheduleAutoScroll()
    }

    fun pauseAutoScroll() {
        isAutoScroll = false
        removeCallbacks(autoScrollTask)
    }

    /** Page turns take factor times ViewPager's own duration. */
    fun setScrollDurationFactor(factor: Double) {
        if (scroller == null) {
            try {
                val s = FactorScroller(context)
                ViewPager::class.java.getDeclaredField("mScroller").apply { isAccessible = true }.set(this, s)
                scroller = s
            } catch (e: Exception) {
                Log.e("LoopingViewPager", "scroller not replaced", e)
            }
        }
        scroller?.factor = factor
    }

    private fun scheduleAutoScroll() {
        removeCallbacks(autoScrollTask)
        if (isAutoScroll && isAttachedToWindow) postDelayed(autoScrollTask, AUTO_SCROLL_INTERVAL)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        scheduleAutoScroll()
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(autoScrollTask)
        super.onDetachedFromWindow()
    }

    /** ViewPager's own quintic ease-out, with the duration scaled. */
    private class FactorScroller(context: Context) : Scroller(context, Interpolator { t -> val u = t - 1f; u * u * u * u * u + 1f }) {
        var factor = 1.0

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            super.startScroll(startX, startY, dx, dy, (duration * factor).toInt())
        }
    }

    private companion object {
        const val AUTO_SCROLL_INTERVAL = 5000L
    }
}
