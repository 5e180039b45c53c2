package com.cytevan.utils

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

abstract class ScrollLinearListener : RecyclerView.OnScrollListener {

    val layoutManager: LinearLayoutManager
    private var previousTotal = 0 // The total number of items in the dataset after the last load
    private var loading = true // True if we are still waiting for the last set of data to load.
    private val visibleThreshold = 5
    // The minimum amount of items to have below your current scroll position before loading more.

    private var firstVisibleItem: Int = 0
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var current_page = 1

    constructor(layoutManager: LinearLayoutManager) {
        this.layoutManager = layoutManager
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        visibleItemCount = recyclerView.childCount
        totalItemCount = layoutManager.itemCount
        firstVisibleItem = layoutManager.findFirstVisibleItemPosition()

        // An itemCount larger than at the last load means the requested page has arrived, which
        // re-enables paging. Because loading starts true and previousTotal starts at 0, the first
        // data set does this.
        if (loading && totalItemCount > previousTotal) {
            loading = false
            previousTotal = totalItemCount
        }

        // Triggers when the off-screen count is no more than firstVisibleItem plus
        // visibleThreshold. For example, with 20 items, 6 visible and the first at 9, 14 <= 14.
        if (!loading && (totalItemCount - visibleItemCount)
            <= (firstVisibleItem + visibleThreshold)
        ) {

            // End has been reached
            current_page++
            onLoadMore(current_page)
            // Stays true until itemCount grows, so a page that adds no items stops further calls.
            loading = true
        }
    }

    /**
     * The first call gets page 2, as current_page starts at 1 and is incremented before the call.
     */
    abstract fun onLoadMore(current_page: Int)

}
