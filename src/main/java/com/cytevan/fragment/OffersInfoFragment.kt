package com.cytevan.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.BulletSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fenixcash.listener.AlertDialogListener
import com.cytevan.R
import com.cytevan.activity.BuyMembershipActivity
import com.cytevan.activity.HolidayBookingActivity
import com.cytevan.activity.MerchantCodeActivity
import com.cytevan.activity.OfferDetailsActivity
import com.cytevan.activity.RedeemptionHistoryActivity
import com.cytevan.activity.WithoutMerchantCodeActivity
import com.cytevan.adapter.AmenitiesAdapter
import com.cytevan.adapter.DetailOffersAdapter
import com.cytevan.dialog.ErrorDialog
import com.cytevan.dialog.PopUpDialog
import com.cytevan.listener.ItemClickListener
import com.cytevan.model.OfferDetailModel
import com.cytevan.model.OfferModel
import com.cytevan.model.PopUpInfoModel

import java.io.Serializable

/**
 * Shows one outlet's offers inside OfferDetailsActivity, with its price, opening hours, amenities,
 * recent visit and how-it-works cards, and routes offer taps to membership purchase, booking or
 * code-redemption screens depending on the offer's fields.
 */
class OffersInfoFragment : Fragment() {

    /**
     * Holds the hosting OfferDetailsActivity from onCreateView onward; later code uses it both as
     * a Context and, cast back, to call that activity's startActivityWithAnim, alertDialog and
     * showToast helpers.
     */
    private lateinit var mContext: Context;
    /**
     * Empty until onCreateView replaces it with the OfferInfo list of the argument model; that
     * same list backs the offers adapter and is sent as the OfferList extra.
     */
    private var offerList: ArrayList<OfferModel> = ArrayList();
    /**
     * Read from the "Offers" argument; every card and navigation step reads its OUTLET, HeaderInfo
     * and popupInfo parts, so those steps assume onCreateView has run first.
     */
    private var offerDetail: OfferDetailModel? = null
    /**
     * Assigned only in redirectUser when a popup is shown; its own click handler dismisses it
     * before navigating.
     */
    private lateinit var popUpDialog: PopUpDialog

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The inflated layout is returned, but the fields are filled in onViewCreated, where
        // requireView() can find the child views.
        val view = inflater.inflate(R.layout.fragment_offers, container, false)
        // The host must be an OfferDetailsActivity, since this cast and the later casts on
        // mContext and activity throw for any other activity.
        mContext = activity as OfferDetailsActivity;
        // The arguments must hold an OfferDetailModel under "Offers" with a non-null OfferInfo
        // list; a missing value fails the cast or the !! on the next line.
        offerDetail =
            arguments?.getSerializable("Offers") as OfferDetailModel
        offerList = offerDetail!!.OfferInfo!!

        return view;
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // TextUtils.isEmpty treats null and "" alike, so a missing OUTLET or averagePrice hides
        // the price field just as an empty string does.
        val amount = offerDetail?.OUTLET?.averagePrice

        if (!TextUtils.isEmpty(amount)) {
            requireView().findViewById<AppCompatTextView>(R.id.tvAmount).text = amount
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.tvAmount).visibility = View.GONE
        }

        val timing = offerDetail?.OUTLET?.weekDayOperationHours

        if (!TextUtils.isEmpty(timing)) {
            // Weekday and weekend hours go on separate lines of one text view; only the weekday
            // value decides whether the view is shown.
            requireView().findViewById<AppCompatTextView>(R.id.tvTiming).text =
                "$timing \n ${offerDetail?.OUTLET?.weekEndOperationHours}"
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.tvTiming).visibility = View.GONE
        }

        // The whole amenities card is hidden only when price, weekday hours and the amenities
        // string are all empty; weekend hours play no part in this check.
        if (TextUtils.isEmpty(amount) && TextUtils.isEmpty(timing)) {
            val amenities = offerDetail?.OUTLET?.iAmenities
            if (TextUtils.isEmpty(amenities)) {
                requireView().findViewById<CardView>(R.id.cardAmenities).visibility = View.GONE
            }
        }

        val recentVisit = offerDetail?.HeaderInfo?.recentVisit

        // The history card is hidden or shown explicitly in both branches, so it never keeps its
        // layout default.
        if (!TextUtils.isEmpty(recentVisit)) {
            requireView().findViewById<CardView>(R.id.cardHistory).visibility = View.VISIBLE
            requireView().findViewById<AppCompatTextView>(R.id.tvHistory).text = recentVisit
        } else {
            requireView().findViewById<CardView>(R.id.cardHistory).visibility = View.GONE
        }

        // The first offer alone decides whether the how-it-works card shows; with no offer it is
        // hidden.
        if (offerList.size > 0 && offerDetail!!.OfferInfo!![0].isDelivery.equals("Yes", true)) {
            if (!TextUtils.isEmpty(offerDetail!!.OfferInfo!![0].tHowItWork)) {
                requireView().findViewById<CardView>(R.id.cardHowItWork).visibility = View.VISIBLE
                setHowItWorksText(offerDetail!!.OfferInfo!![0].tHowItWork!!.trim())
            } else requireView().findViewById<CardView>(R.id.cardHowItWork).visibility =
                View.GONE
        } else requireView().findViewById<CardView>(R.id.cardHowItWork).visibility = View.GONE


        // Adapters are set after the card visibility above; setAmenitiesAdapter may then relabel
        // or hide parts of the amenities card.
        setOfferAdapter()
        setAmenitiesAdapter()
        // Tapping the recent-visit card opens the redemption history whether or not the card is
        // visible.
        requireView().findViewById<CardView>(R.id.cardHistory).setOnClickListener {
            startActivity(
                Intent(
                    mContext,
                    RedeemptionHistoryActivity::class.java
                )
            )
        }
    }

    // Splits the "|"-separated description into lines and shows each one as a bullet point
    private fun setHowItWorksText(description: String) {
        // The predicate trim strips spaces and control characters at both ends, and each "|"
        // becomes a line break, so "Order online|Show code" becomes two lines.
        val str =
            description.trim { it <= ' ' }.replace("|", "\n")
        // dropLastWhile removes only trailing empty entries, such as those left by a final "|";
        // empty entries between two "|" stay and get a zero-length bullet span.
        val strArray = str.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // The bullet gap is 10 dp in pixels, truncated to an Int; at density 2.0 that is 20 px.
        val gap = dp(10).toInt()
        val ssb = SpannableStringBuilder()
        for (i in strArray.indices) {
            val s = strArray[i]
            val tempString: String = s.trim { it <= ' ' }
            val spannableString = SpannableString(tempString)
            val bulletSpan: BulletSpan = BulletSpan(gap)
            // The span covers the whole trimmed line, so each line is drawn as a separate bullet
            // paragraph.
            spannableString.setSpan(
                bulletSpan,
                0,
                tempString.trim { it <= ' ' }.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            ssb.append(spannableString)
            // A line break goes between lines but not after the last one, so the text view does
            // not end with a blank line.
            if (i + 1 < strArray.size) ssb.append("\n")

        }

        requireView().findViewById<AppCompatTextView>(R.id.tvHowItWorkDesc).text = ssb
    }

    /**
     * Converts dp to pixels by the screen density; the result stays a Float and callers truncate
     * it.
     */
    private fun dp(dp: Int): Float {
        return dp * resources.displayMetrics.density
    }

    /**
     * Lists the offers vertically; taps on a row reach clickListener with the row's position and
     * OfferModel.
     */
    private fun setOfferAdapter() {
        val mlayoutManager: LinearLayoutManager =
            LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
        Log.e("Size", offerList.size.toString());
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = mlayoutManager;
        val mAdapter = DetailOffersAdapter(mContext, offerList, clickListener)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter;

    }

    /**
     * Amenities are laid out two per row.
     */
    private fun setAmenitiesAdapter() {
        val mLayoutManager = GridLayoutManager(mContext, 2)
        requireView().findViewById<RecyclerView>(R.id.amenitiesRecyclerView).layoutManager =
            mLayoutManager

        // Amenities come as one comma-separated string on the outlet; a non-empty string fills the
        // grid.
        if (!TextUtils.isEmpty(offerDetail?.OUTLET?.iAmenities)) {

            if (offerList.size > 0) {
                // Only the first offer's deal type decides the heading; a "Holidays" deal,
                // ignoring case, relabels it and gives it a grey background.
                if (offerList[0].hdealType.equals("Holidays", true)) {
                    requireView().findViewById<AppCompatTextView>(R.id.tvAmenities).text =
                        "This Holiday Includes"
                    requireView().findViewById<AppCompatTextView>(R.id.tvAmenities)
                        .setBackgroundColor(mContext.resources.getColor(R.color.feedback_grey))
                }
            }

            // The split does not trim, so "Wifi, Parking" gives "Wifi" and " Parking" to the
            // adapter.
            val list = offerDetail?.OUTLET?.iAmenities?.split(",")

            val mAdapter = AmenitiesAdapter(mContext, list!!)
            requireView().findViewById<RecyclerView>(R.id.amenitiesRecyclerView).adapter = mAdapter

        } else {

            val timing = offerDetail?.OUTLET?.weekDayOperationHours
            val weekEndTiming = offerDetail?.OUTLET?.weekEndOperationHours
            val amount = offerDetail?.OUTLET?.averagePrice

            // With no amenities, the heading, divider and grid all go only when price and both
            // opening-hours fields are empty too; otherwise just the grid is hidden so the price
            // and timing rows stay.
            if (TextUtils.isEmpty(timing) && TextUtils.isEmpty(weekEndTiming) && TextUtils.isEmpty(
                    amount
                )
            ) {
                requireView().findViewById<AppCompatTextView>(R.id.tvAmenities).visibility =
                    View.GONE

                requireView().findViewById<View>(R.id.viewAmenities).visibility = View.GONE
                requireView().findViewById<RecyclerView>(R.id.amenitiesRecyclerView).visibility =
                    View.GONE

            } else {
                requireView().findViewById<RecyclerView>(R.id.amenitiesRecyclerView).visibility =
                    View.GONE
            }


        }

        // Turning off nested scrolling lets the grid scroll with the surrounding page instead of
        // on its own.
        requireView().findViewById<RecyclerView>(R.id.amenitiesRecyclerView).isNestedScrollingEnabled =
            false

    }


    /**
     * Handles offer taps in order: a membership check, then the transaction id, then the deal
     * type, then how many vouchers are left.
     */
    private val clickListener = object : ItemClickListener {
        override fun onItemClick(position: Int, obj: Any?) {
            // An offerSubscribe of 0 sends the user to BuyMembershipActivity with request code
            // 100; onActivityResult sets it to 1 on success so the next tap gets past this check.
            if ((activity as OfferDetailsActivity).offerSubscribe != 0) {
                val model = obj as OfferModel

                // A transaction id of "0" marks the deal as unavailable, and only a toast is
                // shown.
                if (model.iTransactionID.equals("0", true)) {
                    (activity as OfferDetailsActivity).showToast(
                        mContext,
                        "Sorry, this deal is not available at this time. Please try again later"
                    )
                } else if (model.hdealType.equals("Holidays") || model.hdealType.equals("PromoCode", true) || model.hdealType.equals("HypreLink", true)) {
                    // A total_coupons of 0 lets the tap through; otherwise it goes on while total
                    // minus redeemed is non-zero, e.g. 5 and 3 leave 2 and open booking, while 5
                    // and 5 give 0 and show the error dialog. "Holidays" is matched
                    // case-sensitively here, unlike the other two types.
                    if (model.total_coupons == 0 || model.total_coupons!! - model.redeem_count!! != 0) run {
                        (mContext as OfferDetailsActivity).startActivityWithAnim(
                            Intent(
                                mContext,
                                HolidayBookingActivity::class.java
                            ).putExtra("OfferImage", offerDetail?.HeaderInfo?.vBrandImage)
                                .putExtra("OfferModel", model as Serializable), false
                        )
                    } else {
                        ErrorDialog(
                            mContext,
                            "Sorry, You have redeemed all available vouchers for this merchant.",
                            false
                        ).show()

                    }
                } else if (model.total_coupons == 0 || model.total_coupons!! - model.redeem_count!! != 0) run {
                    // Any other deal type with vouchers left goes through redirectUser, which may
                    // show the outlet's popup first.
                    redirectUser(model)
                } else {
                    // Drink offers with no vouchers left get the daily-limit alert; all other
                    // offers get the generic error dialog.
                    if (model.isDrink.equals("yes", true)) {
                        (mContext as OfferDetailsActivity).alertDialog(
                            "Oops!",
                            "Looks like you've reached your daily redemption limit at this venue.",
                            object : AlertDialogListener {
                                // The alert only informs, so the button result is ignored.
                                override fun alertDialog(isPositiveClick: Boolean) {

                                }
                            }, "OK", ""
                        )
                    } else {
                        ErrorDialog(
                            mContext,
                            "Sorry, You have redeemed all available vouchers for this merchant.",
                            false
                        ).show()
                    }

                }
            } else
                startActivityForResult(
                    Intent(
                        mContext,
                        BuyMembershipActivity::class.java
                    ).putExtra("FromDetail", true), 100
                )
        }

    }


    /**
     * Picks WithoutMerchantCodeActivity when skipCode is "Yes", ignoring case, and
     * MerchantCodeActivity otherwise; only the former also gets OfferModel and OfferList extras.
     */
    private fun redirectUser(model: OfferModel) {
        val popupModel: PopUpInfoModel? = offerDetail?.popupInfo
        val showPopup = offerDetail?.popupInfo?.showpopup

        // Kotlin's nullable String equals returns false for a null receiver compared with "yes",
        // so missing popup info skips the popup.
        if (showPopup.equals("yes", true)) {
            // Navigation waits until the popup is clicked, and this path sends
            // popupInfo.vCardMessage as CardDesc, where the direct paths below send "".
            popUpDialog = PopUpDialog(mContext, popupModel, View.OnClickListener {
                popUpDialog.dismiss()
                // DealId is parsed with toInt, so iDealID must be a numeric string or this throws
                // when the popup is clicked.
                if (model.skipCode.equals("Yes", true)) {
                    (mContext as OfferDetailsActivity).startActivityWithAnim(
                        Intent(
                            mContext,
                            WithoutMerchantCodeActivity::class.java
                        ).putExtra("DealId", model.iDealID?.toInt())
                            .putExtra("OutletId", (activity as OfferDetailsActivity).outletId)
                            .putExtra("VerificationCode", model.vVerificationCode)
                            .putExtra("DealTitle", model.tOffer)
                            .putExtra("WalletId", "")
                            .putExtra("CardDesc", offerDetail?.popupInfo?.vCardMessage)
                            .putExtra("OfferImage", offerDetail?.HeaderInfo?.vBrandImage)
                            .putExtra("TransactionId", model.iTransactionID)
                            .putExtra("OfferModel", model as Serializable)
                            .putExtra("DealType", model.hdealType)
                            .putExtra("Special", model.isSpecial_trxn)
                            .putExtra("RatingCount", model.offerRatingCount as Serializable?)
                            .putExtra("OfferList", offerList as Serializable), false
                    )
                } else {
                    (mContext as OfferDetailsActivity).startActivityWithAnim(
                        Intent(
                            mContext,
                            MerchantCodeActivity::class.java
                        ).putExtra("DealId", model.iDealID?.toInt())
                            .putExtra("OutletId", (activity as OfferDetailsActivity).outletId)
                            .putExtra("VerificationCode", model.vVerificationCode)
                            .putExtra("DealTitle", model.tOffer)
                            .putExtra("WalletId", "")
                            .putExtra("CardDesc", offerDetail?.popupInfo?.vCardMessage)
                            .putExtra("OfferImage", offerDetail?.HeaderInfo?.vBrandImage)
                            .putExtra("TransactionId", model.iTransactionID)
                            .putExtra("DealType", model.hdealType)
                            .putExtra("Special", model.isSpecial_trxn)
                            .putExtra("RatingCount", model.offerRatingCount as Serializable?), false
                    )
                }
            })

            // Shown only after the click handler is attached, so the dialog dismisses itself
            // before starting either activity.
            popUpDialog.show()

        } else if (model.skipCode.equals("Yes", true)) {

            (mContext as OfferDetailsActivity).startActivityWithAnim(
                Intent(
                    mContext,
                    WithoutMerchantCodeActivity::class.java
                ).putExtra("DealId", model.iDealID?.toInt())
                    .putExtra("OutletId", (activity as OfferDetailsActivity).outletId)
                    .putExtra("VerificationCode", model.vVerificationCode)
                    .putExtra("DealTitle", model.tOffer)
                    .putExtra("CardDesc", "")
                    .putExtra("WalletId", "")
                    .putExtra("OfferModel", model as Serializable)
                    .putExtra("OfferImage", offerDetail?.HeaderInfo?.vBrandImage)
                    .putExtra("TransactionId", model.iTransactionID)
                    .putExtra("DealType", model.hdealType)
                    .putExtra("Special", model.isSpecial_trxn)
                    .putExtra("RatingCount", model.offerRatingCount as Serializable?)
                    .putExtra("OfferList", offerList as Serializable), false
            )

        } else
            (mContext as OfferDetailsActivity).startActivityWithAnim(
                Intent(
                    mContext,
                    MerchantCodeActivity::class.java
                ).putExtra("DealId", model.iDealID?.toInt())
                    .putExtra("OutletId", (activity as OfferDetailsActivity).outletId)
                    .putExtra("VerificationCode", model.vVerificationCode)
                    .putExtra("DealTitle", model.tOffer)
                    .putExtra("CardDesc", "")
                    .putExtra("WalletId", "")
                    .putExtra("DealType", model.hdealType)
                    .putExtra("Special", model.isSpecial_trxn)
                    .putExtra("OfferImage", offerDetail?.HeaderInfo?.vBrandImage)
                    .putExtra("TransactionId", model.iTransactionID)
                    .putExtra("RatingCount", model.offerRatingCount as Serializable?), false
            )

    }

    /**
     * Handles only request code 100 from BuyMembershipActivity, and only RESULT_OK changes the
     * host's offerSubscribe; a cancelled purchase leaves it at 0.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                (activity as OfferDetailsActivity).offerSubscribe = 1
            }
        }
    }

}
