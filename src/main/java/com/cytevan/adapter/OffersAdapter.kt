/*
 * Shows a list of offers followed by one footer row that holds a loading spinner, with the footer
 * always counted as the last position. getItemViewType uses offerList's size to decide which
 * holder a position gets, and onBindViewHolder sends offers to OffersHolder and the footer to
 * ProgressViewHolder. The showProgressView flag is shared with ProgressViewHolder, and
 * hideProgressBar or showProgressView change it and then trigger a full rebind. Tapping a row
 * opens OfferDetailsActivity with a shared image transition, and the favourite icon hands clicks
 * to the listener passed in from outside.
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
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.cytevan.R
import com.cytevan.activity.DashboardActivity
import com.cytevan.activity.OfferDetailsActivity
import com.cytevan.activity.OfferListingActivity
import com.cytevan.model.OfferModel
import kotlinx.android.synthetic.main.raw_offer.view.*
import java.util.ArrayList

class OffersAdapter(
    val mContext: Context,
    private val offerList: ArrayList<OfferModel>,
    val isDashboard: Boolean,
    private val favouriteListener: View.OnClickListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Highest position animated so far. Rows at or below it are not animated again, so scrolling
     * back up doesn't replay the slide-in.
     */
    private var lastPosition = -1
    private val VIEW_ITEM = 1
    private var VIEW_PROG = 0

    /**
     * Read by ProgressViewHolder.onBind, so a change only shows after the footer is rebound.
     */
    var showProgressView: Boolean = true

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_ITEM) {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.raw_offer, parent, false)
            OffersHolder(itemView)
        } else {
            val itemView =
                LayoutInflater.from(parent.context).inflate(R.layout.footer_progress, parent, false)
            ProgressViewHolder(itemView)
        }
    }

    /**
     * Adds one for the footer row, so an empty offerList still yields a count of 1 and shows only
     * the footer.
     */
    override fun getItemCount(): Int {
        return try {
            offerList.size + 1
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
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

    fun getItem(pos: Int): OfferModel {
        return offerList[pos]
    }

    /**
     * Only requests a rebind at pos with model as payload. The row is still drawn from the entry
     * already in offerList, so the caller must update that entry first.
     */
    fun itemUpdate(pos: Int, model: OfferModel) {
        notifyItemChanged(pos, model)
    }

    override fun getItemViewType(position: Int): Int {
        // With 5 offers, positions 0–4 are VIEW_ITEM and position 5 is the footer.
        return if (position < offerList.size) VIEW_ITEM else VIEW_PROG
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is OffersHolder) {
            // Called before binding, so an offer row slides in only the first time its position
            // goes beyond lastPosition.
            setAnimation(holder.itemView, position)
            holder.onBind(offerList[position], favouriteListener)
        } else {
            (holder as ProgressViewHolder).onBind()

        }
    }

    private fun setAnimation(viewToAnimate: View, position: Int) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition) {
            val animation = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_left)
            viewToAnimate.startAnimation(animation)
            lastPosition = position
        }
    }

    inner class OffersHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {



        fun onBind(model: OfferModel, favouriteClickListener: View.OnClickListener) {

            // Stores the row position on the favourite icon so the shared favouriteListener can
            // tell from the clicked view which offer it belongs to, for example through getItem.
            itemView.ivFavourite.tag = this.layoutPosition
            // A null isFavouriteOffer counts as not favourite. Only the value 1 selects the icon.
            itemView.ivFavourite.isSelected =
                model.isFavouriteOffer != null && model.isFavouriteOffer!! == 1
            itemView.tvOfferTitle.text = model.tOffer
            itemView.tvOffer.text = model.vDealTitle
            itemView.tvLocation.text = model.vAreaName
            // The match ignores case, so "yes" or "YES" also shows the drinks icon.
            if (model.isDrink.equals("Yes", true)) {
                itemView.ivDrinks.visibility = View.VISIBLE
            } else {
                itemView.ivDrinks.visibility = View.GONE
            }


            if (!TextUtils.isEmpty(model.min_dist)) {
                // min_dist must parse as a number. For example, "3.14159" is shown as "3.14 KM".
                val distance = String.format("%.2f", model.min_dist?.toDouble())
                itemView.tvFarAway.text = "$distance KM"
                itemView.tvFarAway.visibility = View.VISIBLE
            } else
                itemView.tvFarAway.visibility = View.GONE
            if (!TextUtils.isEmpty(model.deal_images)) {

                // Newer than KitKat loads with Picasso, whose callback hides the spinner and falls
                // back to the placeholder on error. Older versions load with Glide and centre-crop
                // the image.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    Picasso.get()
                        .load(model.deal_images)
                        .into(itemView.ivImage, object : Callback {
                            override fun onSuccess() {
                                itemView.progressImage.visibility = View.GONE
                            }

                            override fun onError(e: Exception?) {
                                itemView.progressImage.visibility = View.GONE
                                itemView.ivImage.setImageResource(R.drawable.ic_placeholder_v)
                            }
                        })
                } else {
                    Glide.with(mContext)
                        .load(model.deal_images)
                        .centerCrop()
                        .into(itemView.ivImage)


                }

            } else {
                itemView.ivImage.setImageResource(R.drawable.ic_placeholder_v)
                itemView.progressImage.visibility = View.GONE
            }
            itemView.ivFavourite.setOnClickListener(favouriteClickListener)

            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val intent =
                        Intent(mContext, OfferDetailsActivity::class.java)
                    // The details screen reads these extra keys. Each id string is converted to an
                    // Int before it is added.
                    intent.putExtra("DealId", model.iDealID?.toInt())
                    intent.putExtra("OutletId", model.iOutletID?.toInt())
                    intent.putExtra("BrandId", model.iBrandID?.toInt())
                    intent.putExtra("BannerImage", model.deal_images)

                    // The transition name "Image" links ivImage to the matching view in the
                    // details screen for the shared-element animation.
                    val pair =
                        androidx.core.util.Pair.create<View, String>(itemView.ivImage, "Image")

                    // mContext must be a DashboardActivity when isDashboard is true and an
                    // OfferListingActivity otherwise, or the cast fails when the row is tapped.
                    if (isDashboard) {
                        val options = ActivityOptionsCompat
                            .makeSceneTransitionAnimation(
                                (mContext as DashboardActivity),
                                pair
                            )
                        mContext.startActivity(intent, options.toBundle())

                    } else {
                        val options = ActivityOptionsCompat
                            .makeSceneTransitionAnimation(
                                (mContext as OfferListingActivity),
                                pair
                            )

                        mContext.startActivity(intent, options.toBundle())
                    }
                }
            })
        }

    }

    inner class ProgressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {



        /**
         * The footer spinner follows the adapter's showProgressView flag each time this row is
         * bound.
         */
        fun onBind() {
            if (!showProgressView)
                itemView.findViewById<ProgressBar>(R.id.progressImage).visibility = View.GONE
            else
                itemView.findViewById<ProgressBar>(R.id.progressImage).visibility = View.VISIBLE
        }

    }



}
