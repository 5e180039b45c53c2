/*
 * Shows one country name per row and reports the tapped row's position and CountryModel to the
 * supplied listener. filterList swaps in a new backing list and redraws every row, so reported
 * positions index the list currently shown, not the original one.
 */
package com.cytevan.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cytevan.R
import com.cytevan.listener.ItemClickListener
import com.cytevan.model.CountryModel
import kotlinx.android.synthetic.main.raw_country_code.view.*

class NationalityAdapter(
    val mContext: Context,
    private var countryList: ArrayList<CountryModel>,
    private val itemClickListener: ItemClickListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return CountryHolder(LayoutInflater.from(parent.context).inflate(R.layout.raw_country_code, parent, false))
    }

    override fun getItemCount(): Int {
        return countryList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val model = countryList[position]
        (holder as CountryHolder).onBind(model, itemClickListener)
    }


    inner class CountryHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun onBind(
            model: CountryModel,
            itemClick: ItemClickListener
        ) {
            // The shared row layout also has a code field, which is hidden here so only the name
            // shows.
            itemView.tvCountryCode.visibility = View.GONE
            itemView.tvCountryName.text = model.country.toString()

            itemView.setOnClickListener {
                itemClick.onItemClick(this.layoutPosition, model)
            }

        }
    }

    // Only the reference is replaced, and notifyDataSetChanged rebinds every row because no
    // per-item change is computed.
    fun filterList(filteredList: ArrayList<CountryModel>) {
        this.countryList = filteredList
        notifyDataSetChanged()
    }


}
