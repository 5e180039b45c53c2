/*
 * Shows search results in a RecyclerView, one row per OfferModel, each built from the
 * raw_search_offer layout. onCreateViewHolder always creates an OfferHolder, and onBindViewHolder
 * passes it the item at that position and the shared click listener. OfferHolder.onBind picks a
 * row style from the item's sType, compared case-insensitively. It loads the brand image with
 * Picasso or Glide depending on API level, then attaches a click handler that reports the row's
 * position and model.
 */
package com.cytevan.adapter

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.cytevan.R
import com.cytevan.listener.ItemClickListener
import com.cytevan.model.OfferModel

import kotlinx.android.synthetic.main.raw_search_offer.view.*

import java.util.ArrayList

/**
 * The adapter keeps the list it is given and reads from it directly, so changes to that list only
 * show after the caller notifies the adapter.
 */
class SearchAdapter(
    val mContext: Context,
    private val searchList: ArrayList<OfferModel>,
    val clickListener: ItemClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return OfferHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.raw_search_offer, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return searchList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // This cast succeeds because onCreateViewHolder only ever produces OfferHolder; adding
        // another view type would need a check here.
        val offerHolder = holder as OfferHolder
        val model = searchList[position]

        offerHolder.onBind(model, clickListener)

    }

    /**
     * It is an inner class so the Glide path can use the adapter's mContext.
     */
    inner class OfferHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun onBind(model: OfferModel, clickListener: ItemClickListener) {
            // Checks run in order: tOffer, vSubCategoryName, vAreaName, then a fallback for any
            // other value. Because ignoreCase is true, "TOFFER" also matches the first branch.
            if (model.sType.equals("tOffer", true)) {
                // Rows are recycled, so visibility is set on every bind. A holder last used for an
                // area row arrives with ivOffer GONE.
                itemView.ivOffer.visibility = View.VISIBLE
                if (!TextUtils.isEmpty(model.vBrandImage)){
                    // API levels above KITKAT (20 and up) use Picasso, whose callback hides
                    // progressImage on success or error. KITKAT and below use Glide, which has no
                    // listener here, so progressImage visibility is not changed on that path.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                        Picasso.get().load(model.vBrandImage)
                            .into(itemView.ivOffer, object : Callback {
                                override fun onSuccess() {
                                    itemView.progressImage.visibility = View.GONE
                                }

                                override fun onError(e: Exception?) {
                                    itemView.progressImage.visibility = View.GONE
                                }
                            })
                    } else {
                        Glide.with(mContext)
                            .load(model.vBrandImage)
                            .centerCrop()
                            .into(itemView.ivOffer)
                    }
                } else {
                    // TextUtils.isEmpty is true for both null and "", so either value shows the
                    // placeholder. The spinner is hidden at once because no load is pending.
                    itemView.ivOffer.setImageResource(R.drawable.ic_placeholder_v)
                    itemView.progressImage.visibility = View.GONE
                }

                itemView.tvOfferTitle.text = model.tOffer
                itemView.tvOutlet.text = model.description
                itemView.tvOutlet.visibility = View.VISIBLE
                itemView.ivLocation.visibility = View.GONE
            } else if (model.sType.equals("vSubCategoryName", true)){
                itemView.ivOffer.visibility = View.VISIBLE
                if (!TextUtils.isEmpty(model.vBrandImage)){
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                        Picasso.get().load(model.vBrandImage)
                            .into(itemView.ivOffer, object : Callback {
                                override fun onSuccess() {
                                    itemView.progressImage.visibility = View.GONE
                                }

                                override fun onError(e: Exception?) {
                                    itemView.progressImage.visibility = View.GONE
                                }
                            })
                    } else {
                        Glide.with(mContext)
                            .load(model.vBrandImage)
                            .centerCrop()
                            .into(itemView.ivOffer)
                    }
                } else {
                    itemView.ivOffer.setImageResource(R.drawable.ic_placeholder_v)
                    itemView.progressImage.visibility = View.GONE
                }

                itemView.tvOfferTitle.text = model.tOffer
                // Subcategory rows show a fixed label instead of a field from the model.
                itemView.tvOutlet.text = "Sub Category"
                itemView.ivLocation.visibility = View.GONE
            } else if (model.sType.equals("vAreaName", true)){
                // Area rows show no image: the location icon replaces it and the area name goes
                // under the title. progressImage is hidden because nothing loads.
                itemView.tvOfferTitle.text = model.tOffer
                itemView.tvOutlet.text = model.vAreaName
                itemView.ivLocation.visibility = View.VISIBLE
                itemView.ivOffer.visibility = View.GONE
                itemView.progressImage.visibility = View.GONE
            } else {
                // Any other sType, including an unexpected one, gets the image, the title and the
                // area name as its subtitle.
                itemView.ivOffer.visibility = View.VISIBLE
                itemView.tvOutlet.visibility = View.VISIBLE
                if (!TextUtils.isEmpty(model.vBrandImage)){
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                        Picasso.get().load(model.vBrandImage)
                            .into(itemView.ivOffer, object : Callback {
                                override fun onSuccess() {
                                    itemView.progressImage.visibility = View.GONE
                                }

                                override fun onError(e: Exception?) {
                                    itemView.progressImage.visibility = View.GONE
                                }
                            })
                    } else {
                        Glide.with(mContext)
                            .load(model.vBrandImage)
                            .centerCrop()
                            .into(itemView.ivOffer)
                    }
                } else {
                    itemView.ivOffer.setImageResource(R.drawable.ic_placeholder_v)
                    itemView.progressImage.visibility = View.GONE
                }

                itemView.tvOfferTitle.text = model.tOffer
                itemView.tvOutlet.text = model.vAreaName
                itemView.ivLocation.visibility = View.GONE
            }

            // The listener is set again on every bind so it captures this row's model.
            // layoutPosition is read when the click happens, not when the row is bound.
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    clickListener.onItemClick(layoutPosition, model)
                }
            })

        }

    }

}
