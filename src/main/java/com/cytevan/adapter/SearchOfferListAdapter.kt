/*
 * Binds a list of offers into rows inflated from one layout, showing title, deal, area, an
 * optional distance and a drinks icon, and loading each banner image with Picasso on newer Android
 * versions or Glide otherwise. Each row's favourite icon carries its layout position as a tag and
 * sends clicks to the listener passed in, which can then look up the offer with getItem. Tapping a
 * row opens the offer details screen with a shared-image transition. Rows slide in only when bound
 * at a position further down than any bound before, tracked by one counter that all holders share.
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
import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.cytevan.R
import com.cytevan.activity.OfferDetailsActivity
import com.cytevan.activity.SearchOfferListingActivity
import com.cytevan.model.OfferModel
import kotlinx.android.synthetic.main.raw_offer.view.*

class SearchOfferListAdapter(
    val mContext: Context,
    val offerList: ArrayList<OfferModel>,
    private val favouriteListener: View.OnClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Highest position animated so far. Starting at -1 lets position 0 animate on its first bind.
    private var lastPosition = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.raw_offer, parent, false)
        return OfferHolder(view)
    }

    override fun getItemCount(): Int {
        return offerList.size
    }

    fun getItem(pos: Int): OfferModel {
        return offerList[pos]
    }

    // The model goes only as a payload, and onBindViewHolder ignores payloads, so the row is
    // redrawn from offerList[pos]. The caller must update that list entry first.
    fun itemUpdate(pos: Int, model: OfferModel) {
        notifyItemChanged(pos, model)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as OfferHolder).onBind(offerList[position], favouriteListener)
    }

    inner class OfferHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun onBind(model: OfferModel, favouriteClickListener: View.OnClickListener) {
            // The favourite listener is shared by all rows, so it reads this tag to know which
            // offer was clicked.
            itemView.ivFavourite.tag = layoutPosition
            itemView.tvOfferTitle.isSelected = true
            itemView.tvLocation.isSelected = true
            // The match ignores case, so "yes" or "YES" also shows the icon. Any other value,
            // including null, hides it.
            if (model.isDrink.equals("Yes", ignoreCase = true))
                itemView.ivDrinks.visibility = View.VISIBLE
            else
                itemView.ivDrinks.visibility = View.GONE

            itemView.ivFavourite.isSelected = model.isFavouriteOffer == 1
            itemView.tvOfferTitle.text = model.tOffer
            itemView.tvOffer.text = model.vDealTitle
            itemView.tvLocation.text = model.vAreaName

            // The distance arrives as a string and is shown with two decimals, so "3.14159"
            // becomes "3.14 KM". A null or empty value hides the label.
            if (!TextUtils.isEmpty(model.min_dist)) {
                val distance = String.format("%.2f", model.min_dist?.toDouble())
                itemView.tvFarAway.text = "$distance KM"
                itemView.tvFarAway.visibility = View.VISIBLE
            } else {
                itemView.tvFarAway.visibility = View.GONE
            }

            if (!TextUtils.isEmpty(model.deal_images)) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    Picasso.get()
                        .load(model.deal_images)
                        .into(itemView.ivImage, object : Callback {
                            override fun onSuccess() {
                                itemView.progressImage.visibility = View.GONE
                            }

                            override fun onError(e: Exception) {
                                itemView.progressImage.visibility = View.GONE
                                itemView.ivImage.setImageResource(R.drawable.ic_placeholder_v)
                            }
                        })
                } else
                    Glide.with(mContext)
                        .load(model.deal_images)
                        .centerCrop()
                        .into(itemView.ivImage)
            } else {
                // Cancelling any pending Picasso load on this recycled view stops an image from a
                // previously bound offer landing on top of the placeholder.
                Picasso.get().cancelRequest(itemView.ivImage)
                itemView.ivImage.setImageResource(R.drawable.ic_placeholder_v)
                itemView.progressImage.visibility = View.GONE
            }

            itemView.ivFavourite.setOnClickListener(favouriteClickListener)
            setAnimation(itemView, layoutPosition)
            itemView.setOnClickListener {
                val intent = Intent(mContext, OfferDetailsActivity::class.java)
                intent.putExtra("DealId", model.iDealID?.toInt())
                intent.putExtra("OutletId", model.iOutletID?.toInt())
                intent.putExtra("BrandId", model.iBrandID?.toInt())
                intent.putExtra("BannerImage", model.deal_images)
                val sharedView1 = Pair.create<View, String>(
                    itemView.ivImage,
                    "Image"
                )
                // The cast requires this adapter to be created with a SearchOfferListingActivity
                // as its context. Any other context throws when a row is tapped.
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    mContext as SearchOfferListingActivity, sharedView1
                )
                mContext.startActivity(intent, options.toBundle())
            }
        }

        /**
         * Because lastPosition only grows, rows bound at 0 through 5 and then at 3 after scrolling
         * back skip the animation at 3.
         */
        private fun setAnimation(viewToAnimate: View, position: Int) {
            if (position > lastPosition) {
                val animation = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_left)
                viewToAnimate.startAnimation(animation)
                lastPosition = position
            }
        }
    }

}
