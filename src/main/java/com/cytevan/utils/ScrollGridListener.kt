package com.cytevan.utils

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

abstract class ScrollGridListener : RecyclerView.OnScrollListener {

    val layoutManager: GridLayoutManager
    private var previousTotal = 0 // The total number of items in the dataset after the last load
    private var loading = true // True if we are still waiting for the last set of data to load.
    private val visibleThreshold = 5
// The minimum amount of items to have below your current scroll position before loading more.

    private var firstVisibleItem: Int = 0
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var current_page = 1

    constructor(layoutManager: GridLayoutManager) {
        this.layoutManager = layoutManager
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        visibleItemCount = recyclerView.childCount
        totalItemCount = layoutManager.itemCount
        firstVisibleItem = layoutManager.findFirstVisibleItemPosition()

        // An itemCount larger than at the last load means the requested page has arrived, which
        // re-enables paging; the first data set does this too.
        if (loading && totalItemCount > previousTotal) {
            loading = false
            previousTotal = totalItemCount
        }

        // Fires only while loading is false and the visible window reaches the last item. For
        // example, with the first visible item at 15, 5 visible and 20 items, 15 + 5 >= 20.
        if (!loading && (visibleItemCount + firstVisibleItem) >= totalItemCount) {

            // End has been reached
            current_page++
            onLoadMore(current_page)
            // Set after the callback so repeated scroll events do not request the same page twice.
            loading = true
        }
    }

    /**
     * Receives the page to fetch. current_page starts at 1 and is incremented first, so the first
     * call gets 2.
     */
    abstract fun onLoadMore(current_page: Int)

}
