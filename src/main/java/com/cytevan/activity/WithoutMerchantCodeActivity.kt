/*
 * Takes the deal's ids, codes and display data from the intent, plus an optional OfferModel that
 * picks both the payment step and the redeem call. A valid amount either goes through
 * PaymentService and then redeemOffer with "Yes", or straight to redeemOffer with "No".
 * redeemOffer then chooses between redeemOfferDelivery and validateMerchantCode. Success on either
 * path opens ThankYouActivity with the intent's data and finishes this screen.
 */
package com.cytevan.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import com.squareup.picasso.Picasso
import com.cytevan.BaseActivity
import com.cytevan.R
import com.cytevan.dialog.InternetDialog
import com.cytevan.listener.ServiceResponseListener
import com.cytevan.model.OfferModel
import com.cytevan.network.AppResponse
import com.cytevan.network.GeneralResponse
import com.cytevan.network.WebServiceResponse
import com.cytevan.payment.PaymentService
import com.cytevan.prefs.Prefs

import kotlinx.android.synthetic.main.activity_without_merchant_code.*

/**
 * Redeems an offer that needs no merchant's code (skipCode "Yes"): the user enters the bill amount,
 * pays it first when the offer is payable online, and the offer is redeemed, delivery and take-away
 * offers (and paid ones) through the delivery form of offer/redeem. Then ThankYouActivity, as
 * after BillAmountActivity.
 */
class WithoutMerchantCodeActivity : BaseActivity(), View.OnClickListener {

    private lateinit var mContext: Context
    private var dealId = 0
    private var outletId = 0
    private var verificationCode = ""
    private var dealTitle = ""
    private var transactionId = ""
    private var offerImage = ""
    private var dealType = ""
    private var special = ""
    private var offerRatingCount = 0
    private var offerModel: OfferModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_without_merchant_code)
        mContext = this
        setToolbar()
        init()
    }

    private fun init() {
        intent.extras?.let {
            dealId = it.getInt("DealId")
            outletId = it.getInt("OutletId")
            verificationCode = it.getString("VerificationCode") ?: ""
            dealTitle = it.getString("DealTitle") ?: ""
            transactionId = it.getString("TransactionId") ?: ""
            offerImage = it.getString("OfferImage") ?: ""
            offerRatingCount = it.getInt("RatingCount")
            // toString() on a missing extra gives the text "null", not an empty string.
            dealType = it.getString("DealType").toString()
            special = it.getString("Special").toString()
            // A missing OfferModel is allowed: isPayableOnline is then false, and redeemOffer
            // takes the validateMerchantCode path.
            offerModel = it.getSerializable("OfferModel") as OfferModel?
            val cardDesc = it.getString("CardDesc")
            if (!TextUtils.isEmpty(offerImage)) Picasso.get().load(offerImage).into(ivOffer)
            else ivOffer.setImageResource(R.drawable.ic_placeholder_v)
            tvOfferTitle.text = dealTitle
            if (!TextUtils.isEmpty(cardDesc)) tvCard.text = cardDesc
            else tvCard.visibility = View.GONE
        }
        // Only the button label changes here; onClick runs the same check to choose the flow.
        if (isPayableOnline()) tvSubmit.text = "Pay and redeem"
        tvSubmit.setOnClickListener(this)
        tvNeedHelp.setOnClickListener(this)
        tvCurrency.text = currency()
    }

    // Currency label follows the stored country code, AED by default, as on BillAmountActivity.
    private fun currency(): String = when (Prefs(mContext).countryCode) {
        // A stored code of 31 shows and charges in BHD; any code not listed gets AED.
        12 -> "OMR"
        31 -> "BHD"
        113 -> "INR"
        else -> "AED"
    }

    // Kotlin's nullable equals with ignoreCase: "yes" counts, and a null model or field gives
    // false.
    private fun isPayableOnline() = offerModel?.isPayableOnline.equals("Yes", true)

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvSubmit -> {
                val billAmt = edAmount.text.toString()
                // An amount starting with a dot is cleared rather than sent; any other text goes
                // through as typed.
                if (TextUtils.isEmpty(billAmt)) showToast(mContext, "Please enter valid amount")
                else if (billAmt.startsWith(".")) edAmount.setText("")
                else if (isPayableOnline()) payOnline(billAmt)
                else redeemOffer(billAmt, "No", "", "")
            }

            R.id.tvNeedHelp -> {
                checkContactAddedOrNot(mContext, "Hi,I need help to redeem the $dealTitle offer in the Demo Rewards app.")
            }
        }
    }

    // Only a paid answer goes on to the redeem, carrying the payment's key; the order is this
    // redemption's transaction.
    private fun payOnline(billAmt: String) {
        if (!isNetworkAvailable(mContext)) {
            InternetDialog(mContext).show()
            return
        }
        showProgress(mContext)
        // No product id is passed; the typed bill amount is charged in the stored country's
        // currency.
        PaymentService.pay(billAmt, currency(), null) { result ->
            hideProgress()
            // An unpaid result stops here with the payment's message, and nothing is redeemed.
            if (result.isPaid) redeemOffer(billAmt, "Yes", result.paymentKey, transactionId)
            else showToast(mContext, result.message)
        }
    }

    // onlinePaying is "Yes" only when called from payOnline. The two payment ids are filled then,
    // and empty otherwise.
    private fun redeemOffer(billAmt: String, onlinePaying: String, payTransactionId: String, orderId: String) {
        if (!isNetworkAvailable(mContext)) {
            InternetDialog(mContext).show()
            return
        }
        showProgress(mContext)
        val offer = offerModel
        // A pay-at-venue offer with isTakeAway "yes" still uses the delivery form, sending "No"
        // with empty payment ids. An offer flagged neither way, or with no model, goes to
        // validateMerchantCode with the bill amount.
        if (onlinePaying == "Yes" || offer?.isDelivery.equals("Yes", true) || offer?.isTakeAway.equals("Yes", true)) {
            WebServiceResponse.getInstance().redeemOfferDelivery(dealId, outletId, verificationCode, transactionId,
                billAmt, onlinePaying, payTransactionId, orderId, object : ServiceResponseListener {
                    override fun serviceResponse(resStatus: Int?, objectRes: Any?, errorMessage: String?) {
                        hideProgress()
                        if (objectRes != null && (objectRes as AppResponse<*>).status == 1) openThankYou()
                        else showToast(mContext, errorMessage ?: "Something went wrong, please try again")
                    }
                })
        } else {
            WebServiceResponse.getInstance().validateMerchantCode(dealId, outletId, verificationCode, transactionId,
                billAmt, object : ServiceResponseListener {
                    override fun serviceResponse(resStatus: Int?, objectRes: Any?, errorMessage: String?) {
                        hideProgress()
                        // This reply is read as GeneralResponse and the delivery one as
                        // AppResponse; each needs status 1 to reach openThankYou.
                        if (objectRes != null && (objectRes as GeneralResponse).status == 1) openThankYou()
                        else showToast(mContext, errorMessage ?: "Something went wrong, please try again")
                    }
                })
        }
    }

    // The same extras BillAmountActivity hands ThankYouActivity; finishing keeps the redeem off
    // the back stack.
    private fun openThankYou() {
        val intent = Intent(mContext, ThankYouActivity::class.java)
            .putExtra("OfferImage", offerImage)
            .putExtra("TransactionId", transactionId)
            .putExtra("DealId", dealId)
            .putExtra("DealTitle", dealTitle)
            .putExtra("DealType", dealType)
            .putExtra("Special", special)
            .putExtra("RatingCount", offerRatingCount)
            .putExtra("OutletId", outletId)
        startActivityWithAnim(intent, false)
        finish()
    }
}
