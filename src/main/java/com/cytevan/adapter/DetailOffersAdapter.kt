/*
 * Shows a list of offers in a RecyclerView using two row layouts: a holiday-style row for
 * Holidays, PromoCode and HypreLink deals, and a product row for every other deal. getItemViewType
 * picks the layout for each position, onCreateViewHolder inflates it, and onBindViewHolder plays a
 * slide-in animation before handing the offer to the holder's onBind. Both holders pick a voucher
 * icon from the category id, show the terms text only when it is present, and show voucher counts
 * or prices. Both also attach a press-to-shrink click that reports the row's position and model to
 * the shared listener. The only mutable adapter state is lastPosition, which every bind reads and
 * updates.
 */
package com.cytevan.adapter

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.thekhaeng.pushdownanim.PushDownAnim
import com.cytevan.R
import com.cytevan.listener.ItemClickListener
import com.cytevan.model.OfferModel

/**
 * The adapter holds the caller's list by reference and reads from it only while binding, so it
 * shows whatever the list holds at that moment.
 */
class DetailOffersAdapter(
    val mContext: Context,
    private val offerList: ArrayList<OfferModel>,
    private val clickListener: ItemClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * It is declared var but never reassigned. The value 0 only needs to differ from VIEW_ITEM,
     * because onCreateViewHolder tests for VIEW_ITEM alone.
     */
    private var VIEW_HOLIDAY = 0
    private val VIEW_ITEM = 1
    /**
     * Holds the highest position animated so far. Starting at -1 lets position 0 animate on the
     * first bind.
     */
    private var lastPosition = -1

    /**
     * Any view type other than VIEW_ITEM gets the holiday layout, so a new type added in
     * getItemViewType would land here unless this branch is extended.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_ITEM) {
            ProductOfferHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.raw_details_offers,
                    parent,
                    false
                )
            )
        } else {
            HolidayOffersHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.raw_holiday_offers,
                    parent,
                    false
                )
            )
        }
    }


    override fun getItemCount(): Int {
        return offerList.size
    }

    // Holiday, promo code and hyperlink deals share the holiday layout
    override fun getItemViewType(position: Int): Int {
        // The match ignores case, so "holidays" or "PROMOCODE" also give VIEW_HOLIDAY. A value
        // such as "Voucher" falls through to VIEW_ITEM.
        return if (offerList[position].hdealType.equals("Holidays", ignoreCase = true)) {
            VIEW_HOLIDAY
        } else if (offerList[position].hdealType.equals(
                "PromoCode",
                ignoreCase = true
            )
        ) {
            VIEW_HOLIDAY
        } else if (offerList[position].hdealType.equals(
                "HypreLink",
                ignoreCase = true
            )
        ) {
            VIEW_HOLIDAY
        } else {
            VIEW_ITEM
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The holder's class always matches the view type that onCreateViewHolder built, so the
        // cast in the else branch holds as long as there are only these two holder kinds.
        if (holder is ProductOfferHolder) {
            setAnimation(holder.itemView, position)
            holder.onBind(offerList[position], clickListener)
        } else {
            setAnimation((holder as HolidayOffersHolder).itemView, position)
            holder.onBind(offerList[position], clickListener)
        }
    }

    private fun setAnimation(viewToAnimate: View, position: Int) {
        // Only rows past the furthest one already shown are animated. For example, after binding 0
        // to 7, lastPosition is 7, so rebinding row 3 on scroll-up plays nothing, while row 8
        // animates and sets it to 8. The adapter never resets this value.
        if (position > lastPosition) {
            val animation = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_left)
            viewToAnimate.startAnimation(animation)
            lastPosition = position
        }
    }

    inner class ProductOfferHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun onBind(model: OfferModel, clickListener: ItemClickListener) {


            // The drinks badge is hidden first because a recycled view keeps the previous row's
            // visibility. Only the category "1" drink case turns it back on.
            itemView.findViewById<AppCompatImageView>(R.id.ivDrinks).visibility = View.GONE
            // Category ids are compared as strings. "1" gives the drinks icon plus badge when
            // isDrink is "Yes" (any case), otherwise the dining icon. "13", "3", "4" and "2" each
            // map to one icon, and any other id, null included, gets the generic card.
            if (model.iCategoryID == "1") {

                if (model.isDrink.equals("Yes", true)) {
                    itemView.findViewById<AppCompatImageView>(R.id.ivDrinks).visibility =
                        View.VISIBLE
                    itemView.findViewById<AppCompatImageView>(R.id.ivVoucher)
                        .setImageResource(R.drawable.ic_drinks_voucher)
                } else {
                    itemView.findViewById<AppCompatImageView>(R.id.ivDrinks).visibility = View.GONE
                    itemView.findViewById<AppCompatImageView>(R.id.ivVoucher)
                        .setImageResource(R.drawable.ic_dining_voucher)
                }
            } else if (model.iCategoryID == "13") {

                itemView.findViewById<AppCompatImageView>(R.id.ivVoucher)
                    .setImageResource(R.drawable.ic_drinks_voucher)
            } else if (model.iCategoryID == "3") {

                itemView.findViewById<AppCompatImageView>(R.id.ivVoucher)
                    .setImageResource(R.drawable.ic_leisure_voucher)
            } else if (model.iCategoryID == "4") {

                itemView.findViewById<AppCompatImageView>(R.id.ivVoucher)
                    .setImageResource(R.drawable.ic_retail_voucher)
            } else if (model.iCategoryID == "2") {

                itemView.findViewById<AppCompatImageView>(R.id.ivVoucher)
                    .setImageResource(R.drawable.ic_wellness_voucher)
            } else {

                itemView.findViewById<AppCompatImageView>(R.id.ivVoucher)
                    .setImageResource(R.drawable.ic_voucher_card)

            }
            // Both branches set the delivery icon's visibility explicitly, so a recycled row never
            // keeps the previous offer's state.
            if (model.isDelivery.equals("Yes", true)) {
                itemView.findViewById<ImageView>(R.id.imageViewDelivery).visibility =
                    View.VISIBLE
            } else {
                itemView.findViewById<ImageView>(R.id.imageViewDelivery).visibility =
                    View.GONE
            }

            // TextUtils.isEmpty treats null and "" alike, so both hide the terms line. When terms
            // are shown, a title shorter than 25 characters is bold; a 30-character title uses the
            // normal face. vDealTitle must be non-null on this path because of the !!.
            if (!TextUtils.isEmpty(model.sTearmsConditions)) {
                itemView.findViewById<AppCompatTextView>(R.id.tvOffer).visibility = View.VISIBLE
                itemView.findViewById<AppCompatTextView>(R.id.tvOffer).setText(
                    model.sTearmsConditions?.trim()
                )
                if (model.vDealTitle!!.length < 25) {
                    itemView.findViewById<AppCompatTextView>(R.id.tvOfferTitle).setTypeface(Typeface.DEFAULT_BOLD)
                } else {
                    itemView.findViewById<AppCompatTextView>(R.id.tvOfferTitle).setTypeface(Typeface.DEFAULT)
                }
            } else {
                // Without a terms line, the title is always bold, whatever its length.
                itemView.findViewById<AppCompatTextView>(R.id.tvOffer).visibility = View.GONE
                itemView.findViewById<AppCompatTextView>(R.id.tvOfferTitle).setTypeface(Typeface.DEFAULT_BOLD)
            }
            itemView.findViewById<AppCompatTextView>(R.id.tvOfferTitle)
                .setText(model.vDealTitle?.trim())


            // Drink offers always read "UNLIMITED" and hide the total, whatever their coupon
            // counts.
            if (model.isDrink.equals("yes", true)) {
                itemView.findViewById<AppCompatTextView>(R.id.tvAvailableVouchers).text =
                    "UNLIMITED"
                itemView.findViewById<AppCompatTextView>(R.id.tvTotalVouchers).visibility =
                    View.GONE
                itemView.findViewById<AppCompatTextView>(R.id.tvOut).visibility = View.GONE
            } else {
                // A total_coupons of 0 means unlimited. Otherwise the available count is total
                // minus redeemed, clamped at zero. For example, 10 total with 3 redeemed shows "7"
                // out of "10", and 10 with 12 redeemed shows "0". Both counts must be non-null
                // here.
                if (model.total_coupons != 0) {
                    itemView.findViewById<AppCompatTextView>(R.id.tvTotalVouchers).visibility =
                        View.VISIBLE
                    itemView.findViewById<AppCompatTextView>(R.id.tvOut).visibility = View.VISIBLE
                    if (model.total_coupons!! - model.redeem_count!! < 0) {
                        itemView.findViewById<AppCompatTextView>(R.id.tvAvailableVouchers).text =
                            "0"

                    } else {
                        itemView.findViewById<AppCompatTextView>(R.id.tvAvailableVouchers).text =
                            (model.total_coupons!! - model.redeem_count!!).toString()
                    }
                    itemView.findViewById<AppCompatTextView>(R.id.tvTotalVouchers)
                        .setText(model.total_coupons.toString())
                } else {
                    itemView.findViewById<AppCompatTextView>(R.id.tvAvailableVouchers).text =
                        "UNLIMITED"
                    itemView.findViewById<AppCompatTextView>(R.id.tvTotalVouchers).visibility =
                        View.GONE
                    itemView.findViewById<AppCompatTextView>(R.id.tvOut).visibility = View.GONE
                }
            }
            // Selecting the title lets a TextView set to marquee ellipsizing scroll its text.
            itemView.findViewById<AppCompatTextView>(R.id.tvOfferTitle).isSelected = true
            // The view shrinks to 89% while pressed. Each bind installs a new listener, and the
            // click reads layoutPosition when it fires, so it reports where the row sits at that
            // time rather than where it was bound.
            PushDownAnim.setPushDownAnimTo(itemView).setScale(PushDownAnim.MODE_SCALE, 0.89f)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        clickListener.onItemClick(layoutPosition, model)
                    }
                })

        }

    }

    inner class HolidayOffersHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun onBind(model: OfferModel, clickListener: ItemClickListener) {
            // Unlike the product row, the title here is not trimmed, and the small subtitle comes
            // from tOffer.
            itemView.findViewById<AppCompatTextView>(R.id.tvOfferTitle).text = model.vDealTitle
            itemView.findViewById<AppCompatTextView>(R.id.tvOfferTitleSmall).text = model.tOffer

            // The badge is reset for the same recycling reason as in the product row, and the icon
            // choice follows the same category mapping.
            itemView.findViewById<AppCompatImageView>(R.id.imageDrinks).visibility = View.GONE
            if (model.iCategoryID == "1") {
                if (model.isDrink.equals("Yes", true)) {
                    itemView.findViewById<AppCompatImageView>(R.id.imageDrinks).visibility =
                        View.VISIBLE
                    itemView.findViewById<AppCompatImageView>(R.id.ivVoucherHoliday)
                        .setImageResource(R.drawable.ic_drinks_voucher)
                } else {
                    itemView.findViewById<AppCompatImageView>(R.id.imageDrinks).visibility =
                        View.GONE
                    itemView.findViewById<AppCompatImageView>(R.id.ivVoucherHoliday)
                        .setImageResource(R.drawable.ic_dining_voucher)
                }


            } else if (model.iCategoryID == "13")

            {
                itemView.findViewById<AppCompatImageView>(R.id.ivVoucherHoliday)
                    .setImageResource(R.drawable.ic_drinks_voucher)
            } else if (model.iCategoryID == "3") {
                itemView.findViewById<AppCompatImageView>(R.id.ivVoucherHoliday)
                    .setImageResource(R.drawable.ic_leisure_voucher)
            } else if (model.iCategoryID == "4") {
                itemView.findViewById<AppCompatImageView>(R.id.ivVoucherHoliday)
                    .setImageResource(R.drawable.ic_retail_voucher)
            } else if (model.iCategoryID == "2") {
                itemView.findViewById<AppCompatImageView>(R.id.ivVoucherHoliday)
                    .setImageResource(R.drawable.ic_wellness_voucher)
            } else {
                itemView.findViewById<AppCompatImageView>(R.id.ivVoucherHoliday)
                    .setImageResource(R.drawable.ic_voucher_card)
            }

            // The terms line follows the same empty check as the product row, but the title's
            // typeface is never changed in this holder.
            if (!TextUtils.isEmpty(model.sTearmsConditions)) {
                itemView.findViewById<AppCompatTextView>(R.id.tvOffer).visibility = View.VISIBLE
                itemView.findViewById<AppCompatTextView>(R.id.tvOffer).setText(
                    model.sTearmsConditions?.trim()
                )

            } else {
                itemView.findViewById<AppCompatTextView>(R.id.tvOffer).visibility = View.GONE
            }


            // The price area is chosen from the two price strings. A non-empty original shows a
            // struck-through original and the offer price, for example "AED 500" struck and "AED
            // 350". An empty original with a non-empty offer shows the same pair. When both are
            // empty, only the promo block or nothing is shown. hOrginalPrice and hOfferPrice must
            // be non-null.
            if (model.hOrginalPrice!!.isEmpty()) {
                if (model.hOfferPrice?.isEmpty()!!) {
                    // When both prices are empty, only PromoCode and HypreLink deals switch to the
                    // promo-code block. The price views are hidden for them; other deals show neither.
                    if (model.hdealType.equals("PromoCode", true) || model.hdealType.equals("HypreLink", true)
                    ) {
                        itemView.findViewById<AppCompatTextView>(R.id.tvCurrentPrice).visibility =
                            View.GONE
                        itemView.findViewById<AppCompatTextView>(R.id.tvDiscountPrice).visibility =
                            View.GONE
                        itemView.findViewById<LinearLayout>(R.id.llPromoCode).visibility =
                            View.VISIBLE
                        // As in the product row, a total of 0 means "UNLIMITED". Here, though,
                        // available is total minus redeemed with no clamping, so 5 total and 7
                        // redeemed displays "-2".
                        if (model.total_coupons != 0) {
                            itemView.findViewById<AppCompatTextView>(R.id.tvTotalVouchersHoliday).visibility =
                                View.VISIBLE
                            itemView.findViewById<AppCompatTextView>(R.id.tvOutHoliday).visibility =
                                View.VISIBLE
                            itemView.findViewById<AppCompatTextView>(R.id.tvVouchersAvailable).text =
                                (model.total_coupons!! - model.redeem_count!!).toString()
                            itemView.findViewById<AppCompatTextView>(R.id.tvTotalVouchersHoliday)
                                .setText(model.total_coupons.toString())

                        } else {
                            itemView.findViewById<AppCompatTextView>(R.id.tvVouchersAvailable).text =
                                "UNLIMITED"
                            itemView.findViewById<AppCompatTextView>(R.id.tvTotalVouchersHoliday).visibility =
                                View.GONE
                            itemView.findViewById<AppCompatTextView>(R.id.tvOutHoliday).visibility =
                                View.GONE
                        }
                    } else {
                        // Deals that have no prices and are not PromoCode or HypreLink hide all
                        // three blocks. This leaves only the title, subtitle and terms visible.
                        itemView.findViewById<AppCompatTextView>(R.id.tvCurrentPrice).visibility =
                            View.GONE
                        itemView.findViewById<AppCompatTextView>(R.id.tvDiscountPrice).visibility =
                            View.GONE
                        itemView.findViewById<LinearLayout>(R.id.llPromoCode).visibility =
                            View.GONE
                    }
                } else {
                    // Every branch sets all three blocks' visibility, so a recycled row never
                    // shows leftovers from a different price case.
                    itemView.findViewById<LinearLayout>(R.id.llPromoCode).visibility =
                        View.GONE
                    itemView.findViewById<AppCompatTextView>(R.id.tvCurrentPrice).visibility =
                        View.VISIBLE
                    itemView.findViewById<AppCompatTextView>(R.id.tvDiscountPrice).visibility =
                        View.VISIBLE
                    itemView.findViewById<AppCompatTextView>(R.id.tvCurrentPrice).setText(
                        "AED " + model.hOrginalPrice
                    )
                    // The strike-through flag is ORed onto the existing paint flags, so any other
                    // text flags on the view are kept.
                    itemView.findViewById<AppCompatTextView>(R.id.tvCurrentPrice).paintFlags =
                        itemView.findViewById<AppCompatTextView>(R.id.tvCurrentPrice).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                    itemView.findViewById<AppCompatTextView>(R.id.tvDiscountPrice)
                        .setText("AED " + model.hOfferPrice)
                }


            } else {
                // A non-empty original price alone selects this branch, so the offer price is
                // shown whatever hOfferPrice holds.
                itemView.findViewById<LinearLayout>(R.id.llPromoCode).visibility =
                    View.GONE
                itemView.findViewById<AppCompatTextView>(R.id.tvCurrentPrice).visibility =
                    View.VISIBLE
                itemView.findViewById<AppCompatTextView>(R.id.tvDiscountPrice).visibility =
                    View.VISIBLE
                itemView.findViewById<AppCompatTextView>(R.id.tvCurrentPrice).setText(
                    "AED " + model.hOrginalPrice
                )
                itemView.findViewById<AppCompatTextView>(R.id.tvCurrentPrice).paintFlags =
                    itemView.findViewById<AppCompatTextView>(R.id.tvCurrentPrice).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                itemView.findViewById<AppCompatTextView>(R.id.tvDiscountPrice)
                    .setText("AED " + model.hOfferPrice)
            }


            // This keeps the same marquee and press-scale click behaviour as the product row, and
            // the click reports the current layoutPosition with this model.
            itemView.findViewById<AppCompatTextView>(R.id.tvOfferTitle).isSelected = true
            PushDownAnim.setPushDownAnimTo(itemView).setScale(PushDownAnim.MODE_SCALE, 0.89f)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        clickListener.onItemClick(layoutPosition, model)
                    }
                })

        }

    }

}
