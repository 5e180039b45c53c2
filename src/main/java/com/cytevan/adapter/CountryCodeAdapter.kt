/*
 * Lists countries with dialling code and name in a RecyclerView and forwards row taps, with
 * position and model, to the ItemClickListener. filterList swaps in a new list, for example search
 * results, and redraws every row.
 */
package com.cytevan.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.cytevan.R
import com.cytevan.listener.ItemClickListener
import com.cytevan.model.CountryModel

class CountryCodeAdapter(val mContext: Context,
                         private var countryList: ArrayList<CountryModel>,
                         private val itemClickListener: ItemClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.raw_country_code, parent, false)
        return CountryHolder(view)
    }

    override fun getItemCount(): Int {
        return countryList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only creates CountryHolder.
        val mdata = holder as CountryHolder
        val mModelData = countryList[position]
        mdata.onBind(mModelData,itemClickListener)
    }

    inner class CountryHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun onBind(model: CountryModel,itemClick:ItemClickListener) {
            // Both text fields are overwritten on each bind, so a recycled row never keeps another
            // country's text.
            itemView.findViewById<AppCompatTextView>(R.id.tvCountryCode).text = model.dialling_code.toString()
            itemView.findViewById<AppCompatTextView>(R.id.tvCountryName).text = model.country.toString()
            // The whole row is clickable. The listener is replaced on each bind and reads
            // layoutPosition at click time, so the reported position refers to the current,
            // possibly filtered, list.
            itemView.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    itemClick.onItemClick(layoutPosition,model)
                }

            })
        }
    }

    /**
     * Keeps the given list by reference, not a copy, so later edits the caller makes to it appear
     * on the next bind. notifyDataSetChanged then rebinds all rows.
     */
    fun filterList(filteredList: ArrayList<CountryModel>) {
        this.countryList = filteredList
        notifyDataSetChanged()
    }
}
