/*
 * Shows recent searches as rows, each with the offer text, an icon with a loading spinner, and a
 * tap that is reported back through the supplied ItemClickListener. RecyclerView asks
 * onCreateViewHolder for rows built from raw_recent_search. onBindViewHolder then passes the
 * OfferModel at each position to RecentSearchHolder.onBind, which fills the views and wires the
 * click. The constructor keeps the caller's list by reference, so the caller changes its contents
 * and must notify the adapter itself.
 */
package com.cytevan.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.cytevan.R
import com.cytevan.listener.ItemClickListener
import com.cytevan.model.OfferModel
import com.cytevan.widget.CircularImageView

class RecentSearchAdapter(
    val mContext: Context,
    private val searchList: ArrayList<OfferModel>?,
    val clickListener: ItemClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.raw_recent_search, parent, false)
        // This is the only holder type ever created, which is why onBindViewHolder can cast every
        // holder to RecentSearchHolder.
        return RecentSearchHolder(view)
    }

    override fun getItemCount(): Int {
        // A null list counts as empty.
        return try {
            searchList?.size ?: 0
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
            0
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        try {
            val holderItem = holder as RecentSearchHolder
            // RecyclerView only binds positions below getItemCount, which is zero for a null list,
            // so the !! here is reached only when a list is present.
            val offer = searchList!![position]

            holderItem.onBind(offer!!, clickListener)
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
        }

    }

    private inner class RecentSearchHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        @SuppressLint("SetTextI18n")
        fun onBind(value: OfferModel, clickListener: ItemClickListener) {

            itemView.findViewById<AppCompatTextView>(R.id.tvSearchValue).text = value.tOffer
            // An sType matching vAreaName in any letter case, such as VAREANAME, gets the fixed
            // GPS drawable with no network load, and the spinner is hidden at once.
            if (value.sType.equals("vAreaName", true)) {
                itemView.findViewById<CircularImageView>(R.id.ivOffer)
                    .setImageResource(R.drawable.ic_gps_location)
                itemView.findViewById<ProgressBar>(R.id.progressImage).visibility = View.GONE
            } else {
                if (!TextUtils.isEmpty(value.vBrandImage)) {
                    // Devices above KITKAT load through Picasso, whose callback hides the spinner
                    // on success and swaps in the placeholder on failure. KITKAT and below load
                    // through Glide with a centre crop and no callback.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                        Picasso.get()
                            .load(value.vBrandImage)
                            .into(itemView.findViewById<CircularImageView>(R.id.ivOffer),
                                object : Callback {
                                    override fun onSuccess() {
                                        itemView.findViewById<ProgressBar>(R.id.progressImage).visibility =
                                            View.GONE
                                    }

                                    override fun onError(e: Exception) {
                                        itemView.findViewById<ProgressBar>(R.id.progressImage).visibility =
                                            View.GONE
                                        itemView.findViewById<CircularImageView>(R.id.ivOffer)
                                            .setImageResource(R.drawable.ic_placeholder_v)
                                    }
                                })

                    } else {
                        Glide.with(mContext)
                            .load(value.vBrandImage)
                            .centerCrop()
                            .into(itemView.findViewById<CircularImageView>(R.id.ivOffer))
                    }
                } else {
                    // TextUtils.isEmpty is true for both null and "", so a missing brand image URL
                    // skips loading and shows the placeholder right away.
                    itemView.findViewById<CircularImageView>(R.id.ivOffer)
                        .setImageResource(R.drawable.ic_placeholder_v)
                    itemView.findViewById<ProgressBar>(R.id.progressImage).visibility = View.GONE
                }

            }
            // layoutPosition is read when the tap happens rather than at bind time, so it gives
            // the row's current place in the laid-out list.
            itemView.setOnClickListener {
                clickListener.onItemClick(layoutPosition, value)
            }

        }
    }
}
