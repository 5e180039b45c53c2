/*
 * Takes an OfferModel and an image from the intent and shows the deal title, the code and the
 * formatted promo text. A tap on redeem sends the deal and outlet ids, the verification code and
 * the transaction id to the server. The OfferModel extra is required: offerModel is lateinit and
 * is read again when redeeming.
 */
package com.cytevan.activity

import android.content.Context
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.View

import com.squareup.picasso.Picasso
import com.cytevan.BaseActivity
import com.cytevan.R
import com.cytevan.dialog.InternetDialog
import com.cytevan.listener.ServiceResponseListener
import com.cytevan.model.OfferModel
import com.cytevan.network.AppResponse
import com.cytevan.network.WebServiceResponse

import kotlinx.android.synthetic.main.activity_promo_code.*

/**
 * A promo-code voucher of a holiday deal: shows the code and its text, and redeems it on the server
 * (offer/promoredeem), showing the server's message.
 */
class PromoCodeActivity : BaseActivity(), View.OnClickListener {

    private lateinit var mContext: Context
    private lateinit var offerModel: OfferModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promo_code)
        mContext = this
        setToolbar()
        init()
    }

    private fun init() {
        intent.extras?.let {
            val offerImage = it.getString("OfferImage")
            // The cast needs a non-null OfferModel in the extras.
            offerModel = it.getSerializable("OfferModel") as OfferModel
            if (!TextUtils.isEmpty(offerImage)) Picasso.get().load(offerImage).into(ivOffer)
            else ivOffer.setImageResource(R.drawable.ic_placeholder_v)
            tvOfferTitle.text = offerModel.vDealTitle
            tvPromoCode.text = offerModel.hPromoCode
            // "***" markers enclose the highlighted parts, as on HolidayBookingActivity.
            val promoText: String? = offerModel.hPromoText
            // A marker followed by a space closes the colour and any other marker opens it: "Get
            // ***20%*** off" becomes "Get <font color=...>20%</font> off". Line breaks become
            // <br>.
            if (promoText != null) tvPromoText.text = Html.fromHtml(
                promoText.replace("*** ", "</font> ")
                    .replace("***", "<font color='#d6166b'>")
                    .replace("\n", "<br>")
            )
        }
        tvRedeem.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvRedeem -> redeemPromoCode()
        }
    }

    private fun redeemPromoCode() {
        if (!isNetworkAvailable(mContext)) {
            InternetDialog(mContext).show()
            return
        }
        showProgress(mContext)
        // Missing or non-numeric ids are sent as 0, and missing strings as empty.
        WebServiceResponse.getInstance().redeemPromoCode(offerModel.iDealID?.toIntOrNull() ?: 0,
            offerModel.iOutletID?.toIntOrNull() ?: 0, offerModel.vVerificationCode ?: "",
            offerModel.iTransactionID ?: "", object : ServiceResponseListener {
                override fun serviceResponse(resStatus: Int?, objectRes: Any?, errorMessage: String?) {
                    hideProgress()
                    // A redeemed voucher can't be redeemed again from this screen.
                    if (objectRes != null && (objectRes as AppResponse<*>).status == 1) tvRedeem.visibility = View.GONE
                    // The server's message is shown after success and failure alike; the fixed
                    // text appears only when there is none.
                    showToast(mContext, errorMessage ?: "Something went wrong, please try again")
                }
            })
    }
}
