/*
 * Shows one featured offer group as a list whose first row is the group's header (image, title,
 * description) and whose other rows are the group's deals, all inflated from the same row layout.
 * onBindViewHolder hands the whole group to LinearHolder.onBind, which picks header or deal
 * content from the holder's layoutPosition. Images load through Picasso on SDK levels above KITKAT
 * and through Glide otherwise, with a placeholder when there is no URL. Tapping the header opens
 * the group's offer listing, and tapping a deal opens that deal's details.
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
import android.content.Intent
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.cytevan.R
import com.cytevan.activity.OfferDetailsActivity
import com.cytevan.activity.SearchOfferListingActivity
import com.cytevan.model.FeaturedOfferModel
import com.cytevan.widget.RoundedImageView

/**
 * featuredGroup.dealList must be non-null, because getItemCount and every deal row dereference it
 * with !!, which throws on null.
 */
class HomeLinearAdapter(val mContext: Context, private val featuredGroup: FeaturedOfferModel) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Highest position that setAnimation has animated so far; -1 means none yet, so position 0
     * qualifies on the first call.
     */
    private var lastPosition = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.raw_home_linear, parent, false)
        return LinearHolder(itemView)
    }

    // The first row shows the group header, the rest show its deals
    override fun getItemCount(): Int {
        // For example, 3 deals give 4 rows, and row 2 shows dealList[1].
        return featuredGroup.dealList!!.size + 1
    }

    /**
     * position is not passed on; onBind reads the holder's layoutPosition instead.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as LinearHolder).onBind(featuredGroup)
    }

    inner class LinearHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun onBind(model: FeaturedOfferModel) {
            // Position 0 takes the group's own fields, and any other position reads the deal at
            // layoutPosition - 1.
            if (layoutPosition == 0) {
                if (!TextUtils.isEmpty(model.group_image2)) {
                    // Above API 19 Picasso loads the image with a callback; on KITKAT and older
                    // Glide loads it center-cropped, with no callback.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                        // The callback hides the progress spinner once loading ends either way,
                        // and on error it swaps in the vertical placeholder.
                        Picasso.get().load(model.group_image2)
                            .into(itemView.findViewById<RoundedImageView>(R.id.ivImage), object :
                                Callback {
                                override fun onSuccess() {
                                    itemView.findViewById<ProgressBar>(R.id.progressImage).visibility =
                                        View.GONE
                                }

                                override fun onError(e: Exception) {
                                    itemView.findViewById<ProgressBar>(R.id.progressImage).visibility =
                                        View.GONE
                                    itemView.findViewById<RoundedImageView>(R.id.ivImage)
                                        .setImageResource(R.drawable.ic_placeholder_v)
                                }
                            })
                    } else {
                        Glide.with(mContext).load(model.group_image2)
                            .centerCrop().into(itemView.findViewById<RoundedImageView>(R.id.ivImage))
                    }
                } else {
                    // With no image URL nothing loads, so the placeholder is set directly and the
                    // spinner is hidden at once.
                    itemView.findViewById<RoundedImageView>(R.id.ivImage)
                        .setImageResource(R.drawable.ic_placeholder_v)
                    itemView.findViewById<ProgressBar>(R.id.progressImage).visibility = View.GONE
                }

                itemView.findViewById<AppCompatTextView>(R.id.tvTitle).text = model.group_title
                itemView.findViewById<AppCompatTextView>(R.id.tvSubtitle).text =
                    model.group_description
            } else {
                // Position p shows dealList[p - 1], so position 1 is the first deal.
                if (!TextUtils.isEmpty(model.dealList!![layoutPosition - 1].vDealImage)) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                        // The same Picasso or Glide choice as the header, using the deal's
                        // vDealImage.
                        Picasso.get().load(model.dealList!![layoutPosition - 1].vDealImage)
                            .into(itemView.findViewById<RoundedImageView>(R.id.ivImage), object :
                                Callback {
                                override fun onSuccess() {
                                    itemView.findViewById<ProgressBar>(R.id.progressImage).visibility =
                                        View.GONE
                                }

                                override fun onError(e: Exception) {
                                    itemView.findViewById<ProgressBar>(R.id.progressImage).visibility =
                                        View.GONE
                                    itemView.findViewById<RoundedImageView>(R.id.ivImage)
                                        .setImageResource(R.drawable.ic_placeholder_v)
                                }
                            })
                    } else {
                        Glide.with(mContext)
                            .load(model.dealList!![layoutPosition - 1].vDealImage).centerCrop()
                            .into(itemView.findViewById<RoundedImageView>(R.id.ivImage))
                    }
                } else {
                    itemView.findViewById<RoundedImageView>(R.id.ivImage)
                        .setImageResource(R.drawable.ic_placeholder_v)
                    itemView.findViewById<ProgressBar>(R.id.progressImage).visibility = View.GONE
                }
                itemView.findViewById<AppCompatTextView>(R.id.tvTitle).text =
                    model.dealList!![layoutPosition - 1].deal_title
                itemView.findViewById<AppCompatTextView>(R.id.tvSubtitle).text =
                    model.dealList!![layoutPosition - 1].tDescription

                // The match ignores case, so "holidays" also shows the badge; the else branch
                // matters because a recycled row may still show the badge from an earlier deal.
                if (model.dealList!![layoutPosition - 1].hdealType.equals("Holidays", true)) {
                    itemView.findViewById<AppCompatImageView>(R.id.ivHolidayLimitedOffer).visibility =
                        View.VISIBLE
                } else {
                    itemView.findViewById<AppCompatImageView>(R.id.ivHolidayLimitedOffer).visibility =
                        View.GONE
                }
            }

            // The listener reads layoutPosition when tapped, not when bound, so it uses the row's
            // current place in the list.
            itemView.setOnClickListener {
                if (layoutPosition == 0) {
                    // A header tap opens SearchOfferListingActivity flagged FromHome, with the
                    // group and city ids.
                    mContext.startActivity(
                        Intent(mContext, SearchOfferListingActivity::class.java).putExtra(
                            "FromHome",
                            true
                        ).putExtra("GroupId", model.group_id).putExtra("CityId", model.iCityID)
                    )
                } else {
                    // A deal tap passes the deal, outlet and brand ids, each converted with
                    // toInt(); a null id stays null through the safe call.
                    mContext.startActivity(
                        Intent(
                            mContext,
                            OfferDetailsActivity::class.java
                        ).putExtra(
                            "DealId",
                            model.dealList!![layoutPosition - 1].iDealID?.toInt()
                        ).putExtra(
                            "OutletId",
                            model.dealList!![layoutPosition - 1].iOutletID?.toInt()
                        ).putExtra(
                            "BrandId",
                            model.dealList!![layoutPosition - 1].iBrandID?.toInt()
                        )
                    )
                }
            }
        }
    }

    /**
     * A view is animated only when its position exceeds every earlier animated one. For example,
     * after positions 0 to 5, scrolling back to 3 runs nothing, while 6 zooms in and moves
     * lastPosition to 6.
     */
    private fun setAnimation(viewToAnimate: View, position: Int) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition) {
            val animation: Animation =
                AnimationUtils.loadAnimation(mContext, R.anim.zoom_in)
            viewToAnimate.startAnimation(animation)
            lastPosition = position
        }
    }
}
