/*
 * Shows one holiday offer taken from the launching intent's extras and lets the user act on it.
 * onCreate inflates the layout and calls init, which reads the image URL and the serialized
 * OfferModel, fills the views through setVoucherDetails and wires the click and slide listeners.
 * onClick then either opens the offer's web link in an external viewer or passes the same extras
 * on to PromoCodeActivity. Each external launch uses request code 100, and onActivityResult
 * answers that code by starting DashboardActivity in a cleared task.
 */
package com.cytevan.activity

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.animation.AnimationUtils
import com.bumptech.glide.Glide
import com.ncorti.slidetoact.SlideToActView
import com.squareup.picasso.Picasso
import com.cytevan.BaseActivity
import com.cytevan.R
import com.cytevan.model.OfferModel
import kotlinx.android.synthetic.main.activity_holiday_book.*

class HolidayBookingActivity : BaseActivity(), View.OnClickListener {

    // Assigned in onCreate before init runs, so any use before onCreate throws because the
    // property is lateinit.
    private lateinit var mContext: Context

    private var offerImage: String = ""
    // Assigned only when the intent has extras, yet onClick for fmVoucher reads it
    // unconditionally, so a launch without extras throws UninitializedPropertyAccessException on
    // that tap.
    private lateinit var offerModel: OfferModel
    // Copied from hWebSideLink in setVoucherDetails and opened unchanged, with no scheme added, by
    // the terms link and by the non-promo voucher tap.
    private var holidayLink: String = ""
    private var dealType: String = ""
    private var special: String = ""
    private var transactionId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_holiday_book)

        mContext = this
        setToolbar()

        init()
    }

    private fun init() {
        intent.extras?.let {

            // The !! throws if extras exist but carry no "OfferImage" string.
            offerImage = it.getString("OfferImage")!!
            offerModel = it.getSerializable("OfferModel") as OfferModel

            setVoucherDetails(offerModel)

            val anim = AnimationUtils.loadAnimation(mContext, R.anim.zoom_in_slow)

            // An empty image URL shows the placeholder instead of loading anything.
            if (!TextUtils.isEmpty(offerImage)) {
                // Picasso is used above KitKat; KitKat and older load through Glide with a center
                // crop.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    Picasso.get().load(offerImage).into(ivOffer)
                } else {
                    Glide
                        .with(mContext)
                        .load(offerImage)
                        .centerCrop()
                        .into(ivOffer)
                }
            } else {
                ivOffer.setImageResource(R.drawable.ic_placeholder_v)
            }

            AnimationUtils.loadAnimation(mContext, R.anim.fade_in)
            ivOffer.startAnimation(anim)
        }

        fmVoucher.setOnClickListener(this)
        tvNeedHelp.setOnClickListener(this)
        tvTerms.setOnClickListener(this)

        // Finishing the slide only hides the slider's container and starts no booking action.
        slideToActive.onSlideCompleteListener = object : SlideToActView.OnSlideCompleteListener {
            override fun onSlideComplete(view: SlideToActView) {

                fmSlideView.visibility = View.GONE

            }
        }
    }

    private fun setVoucherDetails(offer: OfferModel) {

        // The !! throws here if the offer has no web link, which stops init before any view is
        // filled.
        holidayLink = offer.hWebSideLink!!

        tvOfferTitle.text = offer.vDealTitle
        tvOfferTitleSmall.text = offer.tOffer
        if (!TextUtils.isEmpty(offer.sTearmsConditions)) {
            tvOffer.visibility = View.VISIBLE
            tvOffer.text = offer.sTearmsConditions?.trim()
        } else {
            tvOffer.visibility = View.GONE
        }

        // Maps the category id string to voucher artwork. Category "1" also checks isDrink,
        // case-insensitively, to choose between drinks and dining art.
        if (offer.iCategoryID.equals("1")) {
            if (offer.isDrink.equals("Yes", true)) {
                ivDrinks.visibility = View.VISIBLE
                ivVoucher.setImageResource(R.drawable.ic_drinks_voucher)
            } else {
                ivDrinks.visibility = View.GONE
                ivVoucher.setImageResource(R.drawable.ic_dining_voucher)
            }
        } else if (offer.iCategoryID.equals("13")) {
            ivVoucher.setImageResource(R.drawable.ic_drinks_voucher)
        } else if (offer.iCategoryID.equals("3")) {
            ivVoucher.setImageResource(R.drawable.ic_leisure_voucher)
        } else if (offer.iCategoryID.equals("4")) {
            ivVoucher.setImageResource(R.drawable.ic_retail_voucher)
        } else if (offer.iCategoryID.equals("2")) {
            ivVoucher.setImageResource(R.drawable.ic_wellness_voucher)
        } else {
            ivVoucher.setImageResource(R.drawable.ic_voucher_card)
        }

        // Both prices empty selects the promo layout; if only one is empty, the price branch still
        // runs and shows "AED " followed by nothing for that price. The !! throws if either price
        // is null.
        if (offer.hOrginalPrice!!.isEmpty() && offer.hOfferPrice!!.isEmpty()) {
            // Other deal types without prices leave these views as the layout defines them.
            if (offer.hdealType.equals("PromoCode", true)
                || offer.hdealType.equals("HypreLink", true)
            ) {
                llPromoCode.visibility = View.VISIBLE
                tvCurrentPrice.visibility = View.GONE
                tvDiscountPrice.visibility = View.GONE
                tvVouchersAvailable.text = "UNLIMITED"
                // A coupon total of 0 means there is no limit
                if (offer.total_coupons == 0) {
                    tvVouchersAvailable.text = "UNLIMITED"
                    tvTotalVouchersHoliday.visibility = View.GONE
                    tvOutHoliday.visibility = View.GONE
                } else {
                    tvTotalVouchersHoliday.visibility = View.VISIBLE
                    tvOutHoliday.visibility = View.VISIBLE
                    // Shows remaining coupons, e.g. total 50 and redeem_count 12 give "38" out of
                    // "50".
                    tvVouchersAvailable.text =
                        (offer.total_coupons!! - offer.redeem_count!!).toString() + ""
                    tvTotalVouchersHoliday.text = "" + offer.total_coupons
                }
            }
        } else {
            llPromoCode.visibility = View.GONE
            tvCurrentPrice.visibility = View.VISIBLE
            tvDiscountPrice.visibility = View.VISIBLE
            tvCurrentPrice.text = "AED ${offer.hOrginalPrice}"
            tvCurrentPrice.paintFlags = tvCurrentPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            tvDiscountPrice.text = "AED ${offer.hOfferPrice}"
        }

        // Closing markers ("*** ", with a trailing space) are replaced first, then any remaining
        // "***" becomes an opening tag. For example, "Use ***CODE10*** now" becomes "Use
        // <font…>CODE10</font> now". A closing marker with no following space is turned into an
        // opening tag instead.
        if (offer.hdealType.equals("PromoCode", true)
            || offer.hdealType.equals("HypreLink", true)
        ) {
            // "***" markers in the promo text enclose the highlighted parts
            val html = Html.fromHtml(
                offer.hPromoText.replace("*** ", "</font> ")
                    .replace("***", "<font color='#d6166b'>")
                    .replace("\n", "<br>")
            )
            tvBookInfo.text = html
        } else {
            val string = "Click on voucher to reserve \nand get more information about \nthis holiday on musafir.com"
            val span1 = SpannableString(string)
            val color = mContext.resources.getColor(R.color.pink)
            val span1ForegroundColorSpan = ForegroundColorSpan(color)
            // Indices 9 to 17 (end exclusive) colour "voucher" and the space after it, so editing
            // the sentence means recomputing them.
            span1.setSpan(span1ForegroundColorSpan, 9, 17, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            tvBookInfo.text = span1
        }

        val termsText = "Terms of use apply"
        val span1 = SpannableString(termsText)
        val bold1 = StyleSpan(Typeface.BOLD)
        // Range 0 to 12 bolds exactly "Terms of use" within "Terms of use apply".
        span1.setSpan(
            bold1,
            0,
            12,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        tvTerms.text = span1

        // Selecting the title lets a marquee scroll, if the layout sets that ellipsize mode.
        tvOfferTitle.isSelected = true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any of the external link launches returning here, whatever the result code, sends the
        // user to the dashboard and clears the back stack.
        if (requestCode == 100) {
            val intent = Intent(mContext, DashboardActivity::class.java)
            intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
            startActivity(intent)
        }
    }

    override fun onClick(v: View?) {

        when (v?.id) {
            R.id.fmVoucher -> {
                // Case-insensitive check, so any casing of "HypreLink" takes the browser path.
                if (offerModel.hdealType.equals("HypreLink", true)) {
                    try {
                        var url: String = offerModel.hWebSideLink!!
                        if (!url.startsWith("http://") && !url.startsWith("https://"))
                            url = "http://$url"
                        val link = Uri.parse(url)
                        val dialogIntent = Intent(Intent.ACTION_VIEW, link)
                        startActivityForResult(dialogIntent, 100)
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }
                } else {
                    // Exact-case comparison, so a deal type such as "promocode" falls to the else
                    // branch and opens holidayLink instead.
                    if (offerModel.hdealType == "PromoCode") {
                        val intent = Intent(mContext, PromoCodeActivity::class.java)
                            .putExtra("OfferImage", offerImage)
                            .putExtra("OfferModel", offerModel)

                        startActivityWithAnim(intent, false)
                    } else {
                        try {
                            val link = Uri.parse(holidayLink)
                            val dialogIntent = Intent(Intent.ACTION_VIEW, link)
                            startActivityForResult(dialogIntent, 100)
                        } catch (e: ActivityNotFoundException) {
                            e.printStackTrace()
                        }
                    }
                }
            }

            R.id.tvTerms -> {
                try {
                    val link = Uri.parse(holidayLink)
                    val dialogIntent = Intent(Intent.ACTION_VIEW, link)
                    startActivityForResult(dialogIntent, 100)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
            }

            R.id.tvNeedHelp -> {
                // Passes a preset help message to checkContactAddedOrNot, which is inherited from
                // BaseActivity.
                checkContactAddedOrNot(mContext, "Hi, I need help with the TravellerPass app.")
            }
        }
    }
}
