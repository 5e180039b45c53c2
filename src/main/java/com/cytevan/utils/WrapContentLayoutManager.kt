package com.cytevan.utils

import android.content.Context
import android.util.Log
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A grid that survives the list being changed under it between a notify and the next layout
 * (RecyclerView's "Inconsistency detected" IndexOutOfBoundsException): that layout pass is skipped.
 */
class WrapContentLayoutManager(context: Context, spanCount: Int) : GridLayoutManager(context, spanCount) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            Log.e("WrapContentLayoutManager", "layout skipped", e)
        }
    }
}
