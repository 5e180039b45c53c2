// A stand-in for com.thekhaeng:pushdownanim (PushDownAnim), which isn't available here: a view shrinks while pressed, and its click listener fires as usual.
package com.thekhaeng.pushdownanim

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

class PushDownAnim private constructor(private val view: View) {

    private var mode = MODE_SCALE
    private var scale = DEFAULT_SCALE

    init {
        attach()
    }

    /** MODE_SCALE: the pressed size as a fraction of the view's; MODE_STATIC_DP: dp taken off each side. */
    fun setScale(mode: Int, scale: Float): PushDownAnim {
        this.scale = scale
        this.mode = mode
        return this
    }

    fun setOnClickListener(listener: View.OnClickListener?): PushDownAnim {
        view.setOnClickListener(listener)
        return this
    }

    private fun pressedScale(): Float {
        if (mode != MODE_STATIC_DP || view.width == 0) return scale
        return 1f - 2 * scale * view.resources.displayMetrics.density / view.width
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun attach() {
        // Only watches the touch; returning false lets the view's own click handling run.
        view.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> if (v.isClickable) animateTo(pressedScale(), PRESS_MS)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> animateTo(1f, RELEASE_MS)
            }
            false
        }
    }

    private fun animateTo(target: Float, duration: Long) {
        view.animate().cancel()
        view.animate().scaleX(target).scaleY(target).setDuration(duration).start()
    }

    companion object {
        const val MODE_SCALE = 0
        const val MODE_STATIC_DP = 1
        private const val DEFAULT_SCALE = 0.97f
        private const val PRESS_MS = 50L
        private const val RELEASE_MS = 125L

        @JvmStatic
        fun setPushDownAnimTo(view: View): PushDownAnim = PushDownAnim(view)
    }
}
