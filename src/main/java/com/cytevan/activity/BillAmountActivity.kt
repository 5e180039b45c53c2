/*
 * Collects a bill amount for an offer redemption already under way and sends it to the server for
 * checking. On create, init copies the deal, outlet, code and transaction details from the
 * launching intent's extras into fields, then fills and animates the offer card. Tapping submit
 * checks the amount, then calls the wallet request when walletId is non-empty or the deal request
 * otherwise. A response whose status is 1 opens ThankYouActivity with details read from those
 * fields and closes this screen, while any other outcome shows a toast.
 */
package com.cytevan.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.animation.AnimationUtils

import com.squareup.picasso.Picasso
import com.cytevan.BaseActivity
import com.cytevan.R
import com.cytevan.dialog.InternetDialog
import com.cytevan.listener.ServiceResponseListener
import com.cytevan.network.GeneralResponse
import com.cytevan.network.WebServiceResponse
import com.cytevan.prefs.Prefs

import kotlinx.android.synthetic.main.activity_bill_amount.*

import retrofit2.Call

class BillAmountActivity : BaseActivity(), View.OnClickListener {

    private lateinit var mContext: Context
    private var dealId = 0
    private var outletId = 0
    private var dealType = ""
    private var special = ""
    private var verificationCode = ""
    private var dealTitle = ""
    private var cardDesc = ""
    private var transactionId = ""
    /**
     * An empty walletId sends the amount through redeemOffer. A non-empty one must hold digits,
     * because walletRedeem converts it with toInt before building the request.
     */
    private var walletId = ""
    private var offerImage = ""
    private var offerRatingCount = 0
    /**
     * Holds the Retrofit call from the latest request and is replaced on every submit.
     */
    private var response: Call<GeneralResponse>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bill_amount)
        // Set before init because init, onClick and the network callbacks all use it for Prefs,
        // toasts, dialogs and intents.
        mContext = this
        setToolbar()
        init()
    }

    /**
     * Must run after setContentView, since the synthetic view properties such as ivOffer and
     * edAmount read from the inflated activity_bill_amount layout.
     */
    private fun init() {
        // With no extras the block is skipped. The fields keep their defaults of 0 and empty
        // strings, and the offer views keep their layout content.
        intent.extras?.let {
            dealId = it.getInt("DealId")
            outletId = it.getInt("OutletId")
            verificationCode = it.getString("VerificationCode")!!
            dealTitle = it.getString("DealTitle")!!
            cardDesc = it.getString("CardDesc")!!
            transactionId = it.getString("TransactionId")!!
            offerImage = it.getString("OfferImage")!!
            offerRatingCount = it.getInt("RatingCount")
            // These two use toString() instead of !!, so a missing key is stored as the text
            // "null" rather than stopping the activity.
            dealType = it.getString("DealType").toString()
            special = it.getString("Special").toString()
            walletId = it.getString("WalletId")!!
            // A missing or empty image URL shows the placeholder drawable and never calls Picasso.
            if (!TextUtils.isEmpty(offerImage))
                Picasso.get().load(offerImage).into(ivOffer)
            else ivOffer.setImageResource(R.drawable.ic_placeholder_v)
            tvOfferTitle.text = dealTitle
            tvOfferTitle.text = dealTitle
            // When cardDesc is empty, tvCard keeps whatever text the layout gives it.
            if (!TextUtils.isEmpty(cardDesc)) tvCard.text = cardDesc
        }

        val upToDown = AnimationUtils.loadAnimation(this, R.anim.slide_out_down)
        cardMerchant.startAnimation(upToDown)

        tvSubmit.setOnClickListener(this)
        tvNeedHelp.setOnClickListener(this)
        // Currency label follows the stored country code, AED by default
        if (Prefs(mContext).countryCode == 10) tvCurrency.text = "AED"
        else if (Prefs(mContext).countryCode == 12) tvCurrency.text = "OMR"
        else if (Prefs(mContext).countryCode == 31) tvCurrency.text = "BHD"
        else if (Prefs(mContext).countryCode == 113) tvCurrency.text = "INR"
        else tvCurrency.text = "AED"
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvSubmit -> {
                if (!TextUtils.isEmpty(edAmount.text.toString())) {
                    // An amount starting with a dot, such as ".5", is cleared with no message.
                    // "0.5" or "5." passes and is sent as the raw string.
                    if (edAmount.text.toString().startsWith(".")) edAmount.setText("")
                    else {
                        // The same verification code, transaction id and amount go to either
                        // request. Only the first argument differs: the wallet id or the deal id.
                        if (!TextUtils.isEmpty(walletId))
                            walletRedeem(walletId, outletId, verificationCode, transactionId, edAmount.text.toString())
                        else redeemOffer(dealId, outletId, verificationCode, transactionId, edAmount.text.toString())
                    }
                } else showToast(mContext, "Please enter valid amount")
            }

            R.id.tvNeedHelp -> {
                checkContactAddedOrNot(mContext, "Hi,I need help to redeem the $dealTitle offer in the Demo Rewards app.")
            }
        }
    }

    private fun redeemOffer(dealId: Int, outletId: Int, verificationCode: String, transactionId: String, billAmt: String) {
        // With no network a dialog appears, and neither the progress indicator nor the request
        // starts.
        if (!isNetworkAvailable(mContext)) {
            InternetDialog(mContext).show()
            return
        }
        // The progress indicator shown here is hidden first thing in the callback, whatever the
        // outcome.
        showProgress(mContext)
        response = WebServiceResponse.getInstance().validateMerchantCode(dealId, outletId, verificationCode,
            transactionId, billAmt, object : ServiceResponseListener {
                override fun serviceResponse(resStatus: Int?, objectRes: Any?, errorMessage: String?) {
                    hideProgress()
                    if (objectRes != null) {
                        // Only status 1 counts as success. Any other status shows the server
                        // message if one came back.
                        if ((objectRes as GeneralResponse).status == 1) {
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
                            // Finishing after the launch removes this screen, so going back does
                            // not return to the amount entry.
                            finish()
                        } else errorMessage?.let { showToast(mContext, it) }
                    } else showToast(mContext, errorMessage!!)
                }
            })
    }

    private fun walletRedeem(walletId: String, outletId: Int, verificationCode: String, transactionId: String, billAmt: String) {
        if (!isNetworkAvailable(mContext)) {
            InternetDialog(mContext).show()
            return
        }
        showProgress(mContext)
        // The wallet id is parsed to Int here. A non-numeric value throws before any request is
        // made.
        response = WebServiceResponse.getInstance().validateWalletCode(walletId.toInt(), outletId, verificationCode,
            transactionId, billAmt, object : ServiceResponseListener {
                override fun serviceResponse(resStatus: Int?, objectRes: Any?, errorMessage: String?) {
                    hideProgress()
                    if (objectRes != null) {
                        if ((objectRes as GeneralResponse).status == 1) {
                            // Unlike the deal path, this intent leaves out DealType and Special,
                            // so ThankYouActivity receives no value for those keys after a wallet
                            // redemption.
                            val intent = Intent(mContext, ThankYouActivity::class.java)
                                .putExtra("OfferImage", offerImage)
                                .putExtra("TransactionId", transactionId)
                                .putExtra("DealId", dealId)
                                .putExtra("DealTitle", dealTitle)
                                .putExtra("RatingCount", offerRatingCount)
                                .putExtra("OutletId", outletId)
                            startActivityWithAnim(intent, false)
                            finish()
                        } else errorMessage?.let { showToast(mContext, it) }
                    } else showToast(mContext, errorMessage!!)
                }
            })
    }
}
