/*
 * Shows a list of amenity strings in a RecyclerView, one row per string inflated from
 * raw_aminities. Each bind looks up tvAmenities and writes the trimmed text, so " Pool " shows as
 * "Pool".
 */
package com.cytevan.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.cytevan.R

class AmenitiesAdapter(
    val mContext: Context,
    private val amenitiesList: List<String>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.raw_aminities, parent, false)
        return AmenitiesHolder(view)
    }

    override fun getItemCount(): Int {
        return amenitiesList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast always succeeds because onCreateViewHolder returns only AmenitiesHolder,
        // whatever the viewType.
        val mdata = holder as AmenitiesHolder
        val mModelData = amenitiesList[position]
        mdata.onBind(mModelData)
    }

    inner class AmenitiesHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun onBind(model: String) {
            // The text view is looked up again on every bind rather than kept in the holder.
            val tvAmenities = itemView.findViewById<AppCompatTextView>(R.id.tvAmenities)
            tvAmenities.text = model.trim()
        }
    }
}
