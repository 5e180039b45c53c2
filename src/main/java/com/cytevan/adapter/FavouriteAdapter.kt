/*
 * RecyclerView adapter that shows one row per offer in offerList, followed by a single footer row
 * holding a progress bar. getItemViewType compares the position with the list size to choose the
 * row kind, onCreateViewHolder inflates the matching layout, and onBindViewHolder hands off to the
 * holder's own onBind. The footer's spinner follows showProgressView, which hideProgressBar and
 * showProgressView change before rebinding every row. Taps on the favourite icon go to the
 * listener supplied by the caller, while a tap anywhere else on the row opens the offer details
 * screen.
 */
package com.cytevan.adapter

import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ProgressBar
import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.cytevan.R
import com.cytevan.activity.DashboardActivity
import com.cytevan.activity.OfferDetailsActivity
import com.cytevan.model.OfferModel
import kotlinx.android.synthetic.main.raw_offer.view.*

class FavouriteAdapter(
        val mContext: Context,
        private val offerList: ArrayList<OfferModel>,
        private val favouriteListener: View.OnClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Row-type codes. They only need to differ, because getItemViewType produces them and
    // onCreateViewHolder checks them.
    private val VIEW_ITEM = 1
    private var VIEW_PROG = 0

    // Highest layout position animated so far, shared by all OffersHolders. It starts at -1 so
    // that the row at position 0 also animates.
    private var lastPosition = -1

    // ProgressViewHolder reads this while binding, so setting it directly changes nothing on
    // screen until the footer is bound again.
    var showProgressView: Boolean = true

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        // create a new view
        if (viewType == VIEW_ITEM) {
            val itemLayoutView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.raw_offer, parent, false)
            viewHolder = OffersHolder(itemLayoutView)
        } else {
            val itemLayoutView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.footer_progress, parent, false)
            viewHolder = ProgressViewHolder(itemLayoutView)
        }
        return viewHolder
    }

    override fun getItemCount(): Int {
        return try {
            // The extra slot is the footer, so an empty list still yields 1 row, showing only the
            // footer.
            offerList.size + 1
        } catch (ex: IndexOutOfBoundsException) {
            ex.printStackTrace()
            0
        }
    }

    fun hideProgressBar() {
        this.showProgressView = false
        notifyDataSetChanged()
    }

    fun showProgressView() {
        this.showProgressView = true
        notifyDataSetChanged()
    }

    // Valid only for offer rows, because the footer position equals offerList.size.
    fun getItem(pos: Int): OfferModel {
        return offerList[pos]
    }

    fun removeItem(pos: Int): Unit {
        // This only notifies. The entry must already be gone from offerList so the item count
        // matches. The rows after it are rebound, so their position tags follow the shift.
        notifyItemRemoved(pos)
        // This range reaches through the footer. For example, if 5 offers remain (itemCount 6),
        // removing position 2 rebinds positions 2 to 5.
        notifyItemRangeChanged(pos, itemCount - pos)
    }

    override fun getItemViewType(position: Int): Int {
        // With 3 offers, positions 0 to 2 are offer rows and position 3 is the footer.
        return if (position < offerList.size) {
            VIEW_ITEM
        } else {
            VIEW_PROG
        }
    }

    /**
     * Replace the contents of a view (invoked by the layout manager)
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // The holder type follows getItemViewType, so an OffersHolder always sits at a position
        // below offerList.size.
        if (holder is OffersHolder) {
            holder.onBind(offerList[position], favouriteListener)
        } else {
            (holder as ProgressViewHolder).onBind()
        }
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    inner class OffersHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun onBind(model: OfferModel, favouriteClickListener: View.OnClickListener) {
            // The position is stored on the icon so that the one shared favouriteListener can tell
            // which row was tapped. The value is taken at bind time.
            itemView.ivFavourite.tag = layoutPosition
            itemView.tvOfferTitle.isSelected = true
            itemView.tvLocation.isSelected = true

            // The icon shows as selected only when isFavouriteOffer is exactly 1.
            itemView.ivFavourite.isSelected = (model.isFavouriteOffer == 1)
            itemView.tvOfferTitle.text = model.tOffer
            itemView.tvOffer.text = model.vDealTitle

            itemView.tvLocation.text = model.vAreaName

            // min_dist is parsed as a Double and formatted to two decimals in the default locale,
            // so "3.456" becomes "3.46 KM". A null or empty value hides the label.
            if (!TextUtils.isEmpty(model.min_dist)) {
                val dist = String.format("%.2f", model.min_dist?.toDouble()) // KM
                itemView.tvFarAway.text = "$dist KM"
                itemView.tvFarAway.visibility = View.VISIBLE
            } else {
                itemView.tvFarAway.visibility = View.GONE
            }

            // With no image URL, the placeholder is shown and the row's spinner is hidden straight
            // away.
            if (TextUtils.isEmpty(model.deal_images)) {
                itemView.ivImage.setImageResource(R.drawable.ic_placeholder_v)
                itemView.findViewById<ProgressBar>(R.id.progressImage).visibility = View.GONE
            } else {
                // Above KitKat, Picasso loads the image and its callback hides the spinner whether
                // the load succeeds or fails. Otherwise Glide loads it with a center crop.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    Picasso.get().load(model.deal_images)
                        .into(itemView.ivImage, object : Callback {
                            override fun onSuccess() {
                                itemView.findViewById<ProgressBar>(R.id.progressImage).visibility = View.GONE
                            }

                            override fun onError(e: Exception) {
                                itemView.findViewById<ProgressBar>(R.id.progressImage).visibility = View.GONE
                                // A failed load falls back to the same placeholder used when there
                                // is no URL.
                                itemView.ivImage.setImageResource(R.drawable.ic_placeholder_v)
                            }
                        })
                } else {
                    Glide.with(mContext).load(model.deal_images).centerCrop().into(itemView.ivImage)
                }
            }
            setAnimation(itemView, layoutPosition)

            itemView.ivFavourite.setOnClickListener(favouriteClickListener)
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {

                    val intent = Intent(mContext, OfferDetailsActivity::class.java)
                    intent.putExtra("DealId", model.iDealID?.toInt())
                    intent.putExtra("OutletId", model.iOutletID?.toInt())
                    intent.putExtra("BrandId", model.iBrandID?.toInt())
                    intent.putExtra("BannerImage", model.deal_images)
                    // The image view is shared with the next screen under the transition name
                    // "Image", so the destination view needs that name for the animation to match.
                    val pairs = Pair.create<View, String?>(itemView.ivImage, "Image")
                    // The context is cast to DashboardActivity, so a context of any other type
                    // throws ClassCastException here.
                    val options = ActivityOptionsCompat.makeSceneTransitionAnimation(mContext as DashboardActivity, pairs)
                    mContext.startActivity(intent, options.toBundle())
                }
            })
        }

        private fun setAnimation(viewToAnimate: View, position: Int) {
            // If the bound view wasn't previously displayed on screen, it's animated
            if (position > lastPosition) {
                val animation = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_left)
                viewToAnimate.startAnimation(animation)
                lastPosition = position
            }
        }
    }


    inner class ProgressViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        fun onBind() {
            // The footer stays in the list at all times, and only its spinner is hidden or shown.
            if (!showProgressView) {
                itemView.findViewById<ProgressBar>(R.id.progressImage).visibility = View.GONE
            } else {
                itemView.findViewById<ProgressBar>(R.id.progressImage).visibility = View.VISIBLE
            }
        }
    }
}
