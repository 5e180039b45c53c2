/*
 * Loads the membership prices for the stored current country code as soon as the screen opens,
 * then lets the user buy a plan, with a promo code if one applies. The price reply fills currency,
 * monthlyPrice and yearlyPrice. Only an accepted code check fills promo and promoCode. showPrices
 * and pay both go through promoFor, so the label shown and the amount charged come from the same
 * promo match. A tap runs PaymentService first, and only a paid result with a non-empty key
 * reaches makePayment. The latest server call is kept in response for onDestroy.
 */
package com.cytevan.activity

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.cytevan.BaseActivity
import com.cytevan.R
import com.cytevan.dialog.ErrorDialog
import com.cytevan.dialog.InternetDialog
import com.cytevan.listener.ServiceResponseListener
import com.cytevan.model.PromoCodeModel
import com.cytevan.model.UserModel
import com.cytevan.network.AppResponse
import com.cytevan.network.GeneralResponse
import com.cytevan.network.WebServiceResponse
import com.cytevan.payment.PaymentService
import com.cytevan.prefs.Prefs
import kotlinx.android.synthetic.main.activity_buy_membership.*
import retrofit2.Call

/**
 * Sells a monthly or yearly membership at the prices of the user's country, optionally with a
 * promo code. Only a paid answer from the payment service is recorded on the server; the screen
 * then closes with RESULT_OK, which OffersInfoFragment's gate (FromDetail, request 100) waits for.
 */
class BuyMembershipActivity : BaseActivity(), View.OnClickListener {

    private lateinit var mContext: Context
    /**
     * Empty until the price reply arrives; it is put before every price shown and passed to the
     * payment service.
     */
    private var currency = ""
    /**
     * Prices are kept as the server's strings and compared as numbers only in samePrice; an empty
     * one makes pay ignore the tap.
     */
    private var monthlyPrice = ""
    private var yearlyPrice = ""
    /** Set once a promo code is accepted; its price replaces the plan whose price is orginalPrice. */
    private var promoCode = ""
    /**
     * The accepted promo. Its orginalPrice decides which plan it discounts, and its promoPrice and
     * iapProductID go to the payment.
     */
    private var promo: PromoCodeModel? = null
    /**
     * Each server call overwrites this, so onDestroy cancels only the most recent one.
     */
    private var response: Call<*>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_membership)
        mContext = this
        tvMonthly.setOnClickListener(this)
        tvYearly.setOnClickListener(this)
        tvApply.setOnClickListener(this)
        // Until this reply arrives both plan prices are empty, so taps on either plan do nothing.
        getMembershipPrice()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // A code the server refuses, or one matching no plan, leaves any earlier accepted
            // promo in place.
            R.id.tvApply -> checkPromoCode(edPromoCode.text.toString().trim())
            // Duration is the number of months the membership is extended by.
            R.id.tvMonthly -> pay(monthlyPrice, "1")
            R.id.tvYearly -> pay(yearlyPrice, "12")
        }
    }

    private fun getMembershipPrice() {
        if (!isNetworkAvailable(mContext)) {
            InternetDialog(mContext).show()
            return
        }
        showProgress(mContext)
        response = WebServiceResponse.getInstance().getMembershipPrice(
            Prefs(mContext).currentCountryCode.toString(),
            object : ServiceResponseListener {
                override fun serviceResponse(resStatus: Int?, objectRes: Any?, errorMessage: String?) {
                    hideProgress()
                    val appResponse = objectRes as AppResponse<*>?
                    val model = appResponse?.DATA as UserModel?
                    if (appResponse?.status == 1 && model != null) {
                        currency = model.tCurrency.orEmpty()
                        monthlyPrice = model.tMonthlyPricing.orEmpty()
                        yearlyPrice = model.tYearlyPricing.orEmpty()
                        showPrices()
                    } else {
                        // On failure the prices stay empty, so neither plan can be bought from
                        // this screen.
                        ErrorDialog(mContext, errorMessage.orEmpty(), false).show()
                    }
                }
            })
    }

    private fun checkPromoCode(code: String) {
        if (!isNetworkAvailable(mContext)) {
            InternetDialog(mContext).show()
            return
        }
        showProgress(mContext)
        // An empty code is sent too: the server refuses it with its own message.
        response = WebServiceResponse.getInstance().checkUserPromoCode(code, object : ServiceResponseListener {
            override fun serviceResponse(resStatus: Int?, objectRes: Any?, errorMessage: String?) {
                hideProgress()
                val appResponse = objectRes as AppResponse<*>?
                val model = appResponse?.DATA as PromoCodeModel?
                if (appResponse?.status == 1 && model != null) {
                    // A code is accepted only when its orginalPrice equals a plan price as a
                    // number: "99.0" matches a monthly price of "99". Before the prices load both
                    // are empty, so nothing matches.
                    if (samePrice(model.orginalPrice, monthlyPrice) || samePrice(model.orginalPrice, yearlyPrice)) {
                        promo = model
                        promoCode = code
                        showPrices()
                    } else {
                        showToast(mContext, "This promo code does not apply to these memberships")
                    }
                } else {
                    showToast(mContext, errorMessage.orEmpty())
                }
            }
        })
    }

    /**
     * Both strings are parsed as Double, and the result is true only when both parse and are
     * equal, so "10" and "10.00" match while an empty or non-numeric string never does.
     */
    private fun samePrice(a: String, b: String): Boolean {
        val x = a.toDoubleOrNull()
        val y = b.toDoubleOrNull()
        return x != null && x == y
    }

    /** The promo's product when the plan at [price] takes the promo, else null. */
    private fun promoFor(price: String): PromoCodeModel? =
        promo?.takeIf { samePrice(it.orginalPrice, price) }

    /**
     * With currency "AED", price "100" and a matching promoPrice "80", the result is "Monthly: AED
     * 80 (was AED 100)"; with no matching promo it is "Monthly: AED 100".
     */
    private fun priceText(label: String, price: String): String {
        val model = promoFor(price)
        return if (model != null) "$label: $currency ${model.promoPrice} (was $currency $price)"
        else "$label: $currency $price"
    }

    private fun showPrices() {
        tvMonthly.text = priceText("Monthly", monthlyPrice)
        tvYearly.text = priceText("Yearly", yearlyPrice)
        // The separate promo line appears only after a code has been accepted.
        tvPromoPrice.visibility = if (promo != null) View.VISIBLE else View.GONE
        promo?.let { tvPromoPrice.text = "Promo code $promoCode: $currency ${it.promoPrice}" }
    }

    private fun pay(price: String, duration: String) {
        // The price is empty before the reply, or when the server sent none, and the tap is then
        // ignored.
        if (TextUtils.isEmpty(price)) return
        // When this plan matches the promo, its promo price, code and IAP product id are used.
        // Otherwise the plan price is charged with no code and a null product id.
        val model = promoFor(price)
        val amount = model?.promoPrice ?: price
        val code = if (model != null) promoCode else ""
        showProgress(mContext)
        PaymentService.pay(amount, currency, model?.iapProductID, PaymentService.Callback { result ->
            hideProgress()
            // Only a paid result with a non-empty paymentKey is recorded on the server; the
            // payment's status string is passed along unchanged.
            if (result.isPaid && result.paymentKey.isNotEmpty()) {
                makePayment(result.paymentKey, result.status, amount, duration, code)
            } else {
                showToast(mContext, "Payment not completed: ${result.message}")
            }
        })
    }

    private fun makePayment(paymentKey: String, status: String, amount: String, duration: String, code: String) {
        if (!isNetworkAvailable(mContext)) {
            InternetDialog(mContext).show()
            return
        }
        showProgress(mContext)
        response = WebServiceResponse.getInstance().makePayment(paymentKey, status, amount, duration, code,
            object : ServiceResponseListener {
                override fun serviceResponse(resStatus: Int?, objectRes: Any?, errorMessage: String?) {
                    hideProgress()
                    // Only status 1 closes the screen with RESULT_OK. Any other reply shows the
                    // error and leaves the screen open.
                    if ((objectRes as GeneralResponse?)?.status == 1) {
                        // The server's message is shown when present, and the fixed text
                        // otherwise.
                        showToast(mContext, errorMessage ?: "Membership purchased")
                        setResult(RESULT_OK)
                        finish()
                    } else {
                        ErrorDialog(mContext, errorMessage.orEmpty(), false).show()
                    }
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels whichever server call response holds last; a payment still running in
        // PaymentService is not held there.
        response?.cancel()
    }
}
