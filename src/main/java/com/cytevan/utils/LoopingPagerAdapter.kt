package com.cytevan.utils

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

/**
 * A PagerAdapter over a list. When isInfinite and the list holds more than one item, the pages
 * are [last, 0, 1, ..., last, 0]: LoopingViewPager jumps from either copy at the ends to its
 * twin, so swiping never runs out. Subclasses always get the real list index.
 */
abstract class LoopingPagerAdapter<T>(
    protected val context: Context,
    protected val itemList: ArrayList<T>,
    val isInfinite: Boolean
) : PagerAdapter() {

    abstract fun inflateView(viewType: Int, container: ViewGroup, listPosition: Int): View

    abstract fun bindView(convertView: View?, position: Int, viewType: Int)

    protected open fun getItemViewType(listPosition: Int): Int = 0

    val isLooping: Boolean get() = isInfinite && itemList.size > 1

    override fun getCount(): Int = if (isLooping) itemList.size + 2 else itemList.size

    /** The list index shown at a pager position. */
    fun getRealPosition(position: Int): Int = when {
        !isLooping -> position
        position == 0 -> itemList.size - 1
        position == itemList.size + 1 -> 0
        else -> position - 1
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val listPosition = getRealPosition(position)
        val viewType = getItemViewType(listPosition)
        val view = inflateView(viewType, container, listPosition)
        bindView(view, listPosition, viewType)
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }

    override fun isViewFromObject(view: View, item: Any): Boolean = view === item
}
