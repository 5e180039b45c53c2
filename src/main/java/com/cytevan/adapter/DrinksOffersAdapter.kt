/*
 * Shows offers in a RecyclerView as one row per offer, followed by a single footer row that holds
 * a progress bar. getItemViewType compares the position with the list size to choose offer row or
 * footer, and onCreateViewHolder and onBindViewHolder inflate and fill the matching holder. The
 * showProgressView flag is shared with the footer holder, which reads it on each bind, so
 * hideProgressBar and showProgressView change it and then rebind everything. Tapping a row opens
 * OfferDetailsActivity with a shared-image transition, while taps on the favourite icon go to the
 * listener passed in.
 */
package com.cytevan.adapter

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.cytevan.R
import com.cytevan.model.OfferModel

import android.content.Intent
import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair
import com.cytevan.activity.DashboardActivity
import com.cytevan.activity.OfferDetailsActivity
import com.cytevan.activity.OfferListingActivity

class DrinksOffersAdapter(
    val mContext: Context,
    private val offerList: ArrayList<OfferModel>,
    val isDashboard: Boolean,
    private val favouriteListener: View.OnClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var VIEW_PROG = 0
    private val VIEW_ITEM = 1
    /**
     * Starts at -1 so that position 0 counts as new; it only ever grows, so each position animates
     * at most once in this adapter's life.
     */
    private var lastPosition = -1
    /**
     * The footer reads this only when it is bound, so setting it directly does not change what is
     * on screen until some rebind happens; the two methods below pair the change with a rebind.
     */
    var showProgressView = true
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val vh: RecyclerView.ViewHolder
        if (viewType == VIEW_ITEM) {
            vh = OffersHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.raw_drink_offer,
                    parent, false
                )
            )
        } else {
            vh = ProgressViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.footer_progress, parent, false
                )
            )
        }
        return vh
    }

    // One extra row for the progress footer
    @Throws(IndexOutOfBoundsException::class)
    override fun getItemCount(): Int {
        var count = 0
        try {
            count = offerList.size
            // With 5 offers this returns 6: positions 0 to 4 are offers and 5 is the footer. An
            // empty list still yields 1, so the footer is always shown.
            return ++count
        } catch (ex: IndexOutOfBoundsException) {
            ex.printStackTrace()
        }
        return 0
    }

    fun hideProgressBar() {
        showProgressView = false
        // A full data-set refresh is what makes the footer holder rebind and pick up the new flag
        // value.
        notifyDataSetChanged()
    }

    fun showProgressView() {
        showProgressView = true
        notifyDataSetChanged()
    }

    fun getItem(pos: Int): OfferModel {
        return offerList[pos]
    }

    fun itemUpdate(
        pos: Int,
        model: OfferModel?
    ) {
        // The model goes in as a payload, but only the two-argument onBindViewHolder is overridden
        // here, so the row is redrawn from offerList[pos] and not from this model.
        notifyItemChanged(pos, model)
    }

    override fun getItemViewType(position: Int): Int {
        // For example, with a size of 5, position 5 gets VIEW_PROG.
        return if (position < offerList.size) VIEW_ITEM else VIEW_PROG
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        if (holder is OffersHolder) {
            // Runs before the data is bound, and only animates positions beyond the furthest one
            // seen so far.
            setAnimation(holder.itemView, position)
            holder.onBind(offerList[position], favouriteListener)
        } else {
            // Any holder that is not an OffersHolder is taken to be the footer, because only these
            // two types are created.
            holder as ProgressViewHolder
            holder.onBind()
        }
    }

    inner class ProgressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun onBind() {
            // Both branches set visibility, because a recycled footer holder keeps whatever state
            // it had before.
            if (!showProgressView) {
                itemView.findViewById<ProgressBar>(R.id.progressImage).visibility =
                    View.GONE
            } else {
                itemView.findViewById<ProgressBar>(R.id.progressImage).visibility =
                    View.VISIBLE
            }
        }

    }

    inner class OffersHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun onBind(
            model: OfferModel,
            favouriteClickListener: View.OnClickListener
        ) {
            // The row position goes in the icon's tag so that the one shared favouriteListener can
            // tell which offer was tapped.
            itemView.findViewById<AppCompatImageView>(R.id.ivFavourite)
                .tag = layoutPosition
            // Only a value of exactly 1 marks the icon selected; null or any other value leaves it
            // unselected.
            itemView.findViewById<AppCompatImageView>(R.id.ivFavourite).isSelected =
                model.isFavouriteOffer != null && model.isFavouriteOffer!! == 1
            itemView.findViewById<AppCompatTextView>(R.id.tvOfferTitle).text = model.tOffer
            itemView.findViewById<AppCompatTextView>(R.id.tvOffer).text = model.vDealTitle
            itemView.findViewById<AppCompatTextView>(R.id.tvLocation).text = model.vAreaName
            // The distance is shown to two decimals, so "3.14159" becomes "3.14 KM". The decimal
            // separator follows the device's default locale.
            if (!TextUtils.isEmpty(model.min_dist)) {
                val convertedDistance = String.format(
                    "%.2f",
                    model.min_dist?.toDouble()
                )
                itemView.findViewById<AppCompatTextView>(R.id.tvFarAway).text =
                    "$convertedDistance KM"
                itemView.findViewById<AppCompatTextView>(R.id.tvFarAway).visibility = View.VISIBLE
            } else {
                itemView.findViewById<AppCompatTextView>(R.id.tvFarAway).visibility = View.GONE
            }
            if (!TextUtils.isEmpty(model.deal_images)) {
                // Above KitKat, Picasso loads the image and its callback hides the row's spinner.
                // Otherwise, Glide loads it center-cropped and this code does not touch the
                // spinner.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    Picasso.get()
                        .load(model.deal_images).into(itemView.findViewById<AppCompatImageView>(R.id.ivImage), object : Callback {
                            override fun onSuccess() {
                                itemView.findViewById<ProgressBar>(R.id.progressImage).visibility =
                                    View.GONE
                            }

                            // On a failed load, the spinner is hidden and the placeholder image
                            // takes the place of the missing image.
                            override fun onError(e: Exception) {
                                itemView.findViewById<ProgressBar>(R.id.progressImage).visibility =
                                    View.GONE
                                itemView.findViewById<AppCompatImageView>(R.id.ivImage)
                                    .setImageResource(R.drawable.ic_placeholder_v)
                            }
                        })
                } else {
                    Glide.with(mContext).load(model.deal_images)
                        .centerCrop()
                        .into(itemView.findViewById<AppCompatImageView>(R.id.ivImage))
                }
            } else {
                // With no image URL, nothing is loaded, so the placeholder and the hidden spinner
                // are set right away.
                itemView.findViewById<AppCompatImageView>(R.id.ivImage)
                    .setImageResource(R.drawable.ic_placeholder_v)
                itemView.findViewById<ProgressBar>(R.id.progressImage).visibility = View.GONE
            }
            itemView.findViewById<AppCompatImageView>(R.id.ivFavourite)
                .setOnClickListener(favouriteClickListener)
            // The listener is replaced on every bind and captures this bind's model, so a recycled
            // holder opens the offer it now shows.
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val intent =
                        Intent(mContext, OfferDetailsActivity::class.java)
                    intent.putExtra(
                        "DealId",
                        model.iDealID?.toInt()
                    )
                    intent.putExtra(
                        "OutletId",
                        model.iOutletID?.toInt()
                    )
                    intent.putExtra(
                        "BrandId",
                        model.iBrandID?.toInt()
                    )
                    intent.putExtra(
                        "BannerImage",
                        model.deal_images
                    )
                    // isDashboard decides how mContext is cast. It must be a DashboardActivity
                    // when true and an OfferListingActivity otherwise, or the cast throws
                    // ClassCastException. Both branches share the row image under the transition
                    // name "Image".
                    if (isDashboard) {
                        val activityOptions =
                            ActivityOptionsCompat.makeSceneTransitionAnimation(
                                mContext as DashboardActivity, Pair(
                                    itemView
                                        .findViewById<AppCompatImageView>(com.cytevan.R.id.ivImage), "Image"
                                )
                            )
                        mContext.startActivity(
                            intent,
                            activityOptions.toBundle()
                        )
                    } else {
                        val activityOptions =
                            ActivityOptionsCompat.makeSceneTransitionAnimation(
                                mContext as OfferListingActivity, Pair(
                                    itemView
                                        .findViewById<AppCompatImageView>(com.cytevan.R.id.ivImage), "Image"
                                )
                            )
                        mContext.startActivity(
                            intent,
                            activityOptions.toBundle()
                        )
                    }
                }
            })
        }
    }

    private fun setAnimation(
        viewToAnimate: View,
        position: Int
    ) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition) {
            val animation: Animation =
                AnimationUtils.loadAnimation(mContext, R.anim.slide_in_left)
            viewToAnimate.startAnimation(animation)
            // Scrolling down through rows 0 to 7 animates each one; scrolling back so that row 3
            // rebinds does not animate it, since 3 is not greater than 7.
            lastPosition = position
        }
    }
}
