/*
 * Supplies a fixed count of rows inflated from raw_reviews and has no data source.
 * onBindViewHolder and the holder's onBind leave each row exactly as the layout inflates it.
 */
package com.cytevan.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cytevan.R

class ReviewsAdapter(
    val mContext: Context
):
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.raw_reviews, parent, false)
        return ReviewsHolder(view)
    }

    override fun getItemCount(): Int {
        // The count is a constant, so the list always shows five identical rows.
        return 5
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    }

    inner class ReviewsHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun onBind() {

        }
    }
}
