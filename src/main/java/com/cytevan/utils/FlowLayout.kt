/*
 * Places visible children in rows from the left, moving to a new row when the next child with its
 * margins would pass the right edge. onMeasure runs this row rule to find the widest row and the
 * total height, and onLayout runs it again to position each child. Both walk the children through
 * forEachVisible, so GONE children take no space. The layout-params overrides make every child
 * carry MarginLayoutParams, which both passes cast to.
 */
package com.cytevan.utils

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import kotlin.math.max

/**
 * Lays its children (the recent-search chips) left to right, starting a new row when the next
 * one does not fit. Honours padding and each child's margins.
 */
class FlowLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        // With an UNSPECIFIED width there is no edge, so every child stays on one row.
        val bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
        var x = 0
        var y = 0
        var rowHeight = 0
        var widest = 0
        forEachVisible { child, lp ->
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
            val w = child.measuredWidth + lp.leftMargin + lp.rightMargin
            val h = child.measuredHeight + lp.topMargin + lp.bottomMargin
            // Only a row that already holds a child can break, so a child wider than maxWidth
            // takes a row to itself and no row is ever empty.
            if (bounded && x > 0 && x + w > maxWidth) {
                y += rowHeight
                x = 0
                rowHeight = 0
            }
            x += w
            rowHeight = max(rowHeight, h)
            // Example: maxWidth 200 and children 120, 90 and 60 wide give rows [120] and [90, 60],
            // so widest is 150.
            widest = max(widest, x)
        }
        setMeasuredDimension(
            resolveSize(widest + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(y + rowHeight + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val maxRight = r - l - paddingRight
        var x = paddingLeft
        var y = paddingTop
        var rowHeight = 0
        forEachVisible { child, lp ->
            val w = child.measuredWidth + lp.leftMargin + lp.rightMargin
            // Same break rule as onMeasure, checked against the width actually given; x >
            // paddingLeft means the row already has a child.
            if (x > paddingLeft && x + w > maxRight) {
                y += rowHeight
                x = paddingLeft
                rowHeight = 0
            }
            val left = x + lp.leftMargin
            val top = y + lp.topMargin
            child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
            x += w
            // Row height counts vertical margins, so the next row clears the tallest child's
            // margin box.
            rowHeight = max(rowHeight, child.measuredHeight + lp.topMargin + lp.bottomMargin)
        }
    }

    private inline fun forEachVisible(action: (View, MarginLayoutParams) -> Unit) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility != View.GONE) action(child, child.layoutParams as MarginLayoutParams)
        }
    }

    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams = MarginLayoutParams(context, attrs)

    override fun generateDefaultLayoutParams(): LayoutParams = MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(p: LayoutParams?): LayoutParams = MarginLayoutParams(p)

    /**
     * A child added with other params fails this check, and ViewGroup converts them through
     * generateLayoutParams(p), so the casts in forEachVisible hold.
     */
    override fun checkLayoutParams(p: LayoutParams?): Boolean = p is MarginLayoutParams
}
