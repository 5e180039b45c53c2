/*
 * Renders country cards in a RecyclerView and reports taps to an ItemClickListener. Each bind
 * reads a CountryDataModel: isSelection toggles the ivSelected tick, iCountryID picks a flag
 * drawable, and the card's click listener hands back the row position and the model. The list is
 * held by reference, so the caller must notify the adapter after changing it.
 */
package com.cytevan.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.cytevan.R
import com.cytevan.listener.ItemClickListener
import com.cytevan.model.CountryDataModel

class CountryAdapter(
    val mContext: Context,
    private val countryList: ArrayList<CountryDataModel>,
    val clickListener: ItemClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.raw_country_card, parent, false)
        return CountryHolder(view)
    }

    override fun getItemCount(): Int {
        return countryList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast always succeeds since onCreateViewHolder only returns CountryHolder.
        val mdata = holder as CountryHolder
        val mModelData = countryList[position]
        mdata.onBind(mModelData, clickListener)
    }

    private inner class CountryHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun onBind(model: CountryDataModel, clickListener: ItemClickListener) {
            // Both branches set visibility because holders are recycled; setting only VISIBLE
            // would leave the tick showing on a row reused for an unselected country.
            if (model.isSelection) {
                itemView.findViewById<AppCompatImageView>(R.id.ivSelected).visibility = View.VISIBLE
            } else {
                itemView.findViewById<AppCompatImageView>(R.id.ivSelected).visibility = View.GONE
            }
            // Flag image by country id; unknown ids fall back to the UAE flag
            when (model.iCountryID) {
                "10" -> {
                    itemView.findViewById<AppCompatImageView>(R.id.ivCountryImage)
                        .setImageResource(R.drawable.ic_uae)
                }
                "12" -> {
                    itemView.findViewById<AppCompatImageView>(R.id.ivCountryImage)
                        .setImageResource(R.drawable.ic_oman)
                }
                "31" -> {
                    itemView.findViewById<AppCompatImageView>(R.id.ivCountryImage)
                        .setImageResource(R.drawable.ic_behrain)
                }
                "113" -> {
                    itemView.findViewById<AppCompatImageView>(R.id.ivCountryImage)
                        .setImageResource(R.drawable.ic_india)
                }
                else -> {
                    itemView.findViewById<AppCompatImageView>(R.id.ivCountryImage)
                        .setImageResource(R.drawable.ic_uae)
                }
            }

            // A new listener replaces the old one on each bind, so a recycled card reports its
            // current model. layoutPosition is read when the click happens, not captured at bind
            // time.
            itemView.findViewById<CardView>(R.id.cardView)
                .setOnClickListener(object :
                    View.OnClickListener {
                    override fun onClick(v: View?) {
                        clickListener.onItemClick(layoutPosition, model)
                    }
                })
        }
    }
}
