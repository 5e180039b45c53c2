/*
 * Checks a merchant code typed on the redemption screen and, on a match, opens BillAmountActivity
 * with the deal details. init reads the deal fields from the launching Intent into this activity's
 * fields, fills the offer image, title and card text, then wires up the code input and the
 * buttons. A code can be checked on two paths, the pin-entered listener and the Proceed button.
 * Both use the same rule: drop one leading zero, pass the rest to
 * MerchantCodeValidation.HashSHA256 and compare the result with verificationCode. A match forwards
 * every stored field and finishes this screen, while a mismatch clears the input and shows an
 * error.
 */
package com.cytevan.activity

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import com.bumptech.glide.Glide
import com.squareup.picasso.Picasso
import com.cytevan.BaseActivity
import com.cytevan.R
import com.cytevan.dialog.PermissionDialog
import com.cytevan.prefs.Prefs
import com.cytevan.utils.MerchantCodeValidation

import kotlinx.android.synthetic.main.activity_merchent_code.*

class MerchantCodeActivity : BaseActivity(), View.OnClickListener {
    private var dealId: Int = 0
    // Holds the value that MerchantCodeValidation.HashSHA256 must return for the correct code;
    // typed text is only compared with it after passing through that call.
    private var verificationCode: String = ""
    private lateinit var mContext: Context
    private var permissionDialog: PermissionDialog? = null
    private var outletId: Int = 0
    private var transactionId: String = ""
    private var dealTitle: String = ""
    private var cardDesc: String = ""
    private var offerImage: String = ""
    private var walletId: String = ""
    // Loaded once in init and reused for both the input and the error label on every failed check.
    private lateinit var shakeAnim: Animation
    private var offerRatingCount: Int = 0
    private var dealType: String = ""
    private var special: String = ""

    // setContentView must run before init, because init reaches the layout's views through the
    // synthetic properties.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_merchent_code)
        mContext = this
        setToolbar()
        init()


    }

    private fun init() {
        val extras = intent.extras
        if (extras != null) {
            // Bundle.getInt yields 0 when the key is absent, so a missing DealId, OutletId or
            // RatingCount is passed on as 0.
            dealId = extras.getInt("DealId")
            outletId = extras.getInt("OutletId")
            // These string extras are required: a missing key makes the !! throw a
            // NullPointerException while the screen is being created.
            verificationCode = extras.getString("VerificationCode")!!
            cardDesc = extras.getString("CardDesc")!!
            dealTitle = extras.getString("DealTitle")!!
            transactionId = extras.getString("TransactionId")!!
            offerImage = extras.getString("OfferImage")!!
            offerRatingCount = extras.getInt("RatingCount")
            // Unlike the other strings, DealType and Special fall back to the four-letter text
            // "null", and that text is forwarded as is.
            dealType = extras.getString("DealType") ?: "null"
            special = extras.getString("Special") ?: "null"
            walletId = extras.getString("WalletId")!!
            if (!TextUtils.isEmpty(offerImage)) {
                // Picasso loads the image on versions above KitKat, and KitKat and below use Glide
                // with centre cropping.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    Picasso.get().load(offerImage).into(ivOffer)
                } else {
                    Glide.with(mContext).load(offerImage).centerCrop().into(ivOffer)
                }

            } else {
                ivOffer.setImageResource(R.drawable.ic_placeholder_v)
            }
            tvOfferTitle.text = dealTitle


            // Card text wins when present. Without it, the Prefs flag showPopUp decides: "no" in
            // any letter case hides the label, and any other value shows it empty. When text is
            // present, visibility is left as the layout sets it.
            if (!TextUtils.isEmpty(cardDesc)) {
                tvCard.text = cardDesc
            } else if (Prefs(mContext).showPopUp.equals("no", ignoreCase = true)) {
                tvCard.visibility = View.GONE
            } else {
                tvCard.visibility = View.VISIBLE
            }

        }
        // This slide animation and the listeners below are set up whether or not the Intent
        // carried extras.
        val animation: Animation =
            AnimationUtils.loadAnimation(this, R.anim.slide_out_down)
        cardMerchant.startAnimation(animation)


        shakeAnim = AnimationUtils.loadAnimation(mContext, R.anim.shake_anim);

        edMerchantCode.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Any edit clears the previous error message.
                tvInvalidCode.text = ""
            }
        })

        // Runs when the pin view reports a finished entry, and an empty value is ignored.
        edMerchantCode.setOnPinEnteredListener {
            if(it.isNotEmpty()){
                var s: String
                // Only one zero is removed, so "00123" is checked as "0123".
                if (it.toString().startsWith("0")) {
                    // a leading zero is dropped before hashing
                    s = it.toString().substring(1);
                } else {
                    s = it.toString()
                }

                if (verificationCode != MerchantCodeValidation.HashSHA256(s)) {
                    edMerchantCode.startAnimation(shakeAnim)
                    // Clearing the input fires the text watcher, which blanks tvInvalidCode. The
                    // error text must therefore be set after this call, or it would be wiped at
                    // once.
                    edMerchantCode.setText("")
                    tvInvalidCode.text = "Invalid code!"
                    tvInvalidCode.startAnimation(shakeAnim)
                    return@setOnPinEnteredListener
                }

                // Both success paths pass the same eleven extras under the same keys as they were
                // read, so BillAmountActivity receives the values this screen was given.
                this@MerchantCodeActivity.startActivityWithAnim(
                    Intent(mContext, BillAmountActivity::class.java)
                        .putExtra("DealId", dealId)
                        .putExtra("OutletId", outletId)
                        .putExtra("VerificationCode", verificationCode)
                        .putExtra("DealTitle", dealTitle)
                        .putExtra("CardDesc", cardDesc)
                        .putExtra("TransactionId", transactionId)
                        .putExtra("OfferImage", offerImage)
                        .putExtra("DealType", dealType)
                        .putExtra("Special", special)
                        .putExtra("WalletId", walletId)
                        .putExtra("RatingCount", offerRatingCount),
                    false
                )
                // Finishing drops this screen, so Back from the bill screen does not return to
                // code entry.
                this@MerchantCodeActivity.finish();

            }
        }


        tvProceed.setOnClickListener(this)
        tvNeedHelp.setOnClickListener(this)
    }


    // Handles the Proceed and Need help taps registered in init, and other views reach no branch.
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvProceed -> {
                // Repeats the pin listener's check so a code can also be submitted by tapping
                // Proceed. Empty input only sets "Enter valid code!" and does not shake.
                if (edMerchantCode.text.toString().isNotEmpty()) {

                    var s = ""
                    if (edMerchantCode.text.toString().startsWith("0")) {
                        // a leading zero is dropped before hashing
                        s = edMerchantCode.text.toString().substring(1)
                    } else {
                        s = edMerchantCode.text.toString()
                    }

                    if (verificationCode == MerchantCodeValidation.HashSHA256(s)) {

                        startActivityWithAnim(
                            Intent(mContext, BillAmountActivity::class.java)
                                .putExtra("DealId", dealId)
                                .putExtra("OutletId", outletId)
                                .putExtra("VerificationCode", verificationCode)
                                .putExtra("DealTitle", dealTitle)
                                .putExtra("CardDesc", cardDesc)
                                .putExtra("DealType", dealType)
                                .putExtra("Special", special)
                                .putExtra("WalletId", walletId)
                                .putExtra("TransactionId", transactionId)
                                .putExtra("OfferImage", offerImage)
                                .putExtra("RatingCount", offerRatingCount),
                            false
                        )
                        finish()
                    } else {
                        edMerchantCode.startAnimation(shakeAnim)
                        // Same order as in the pin listener: clearing first lets the watcher run
                        // before the error text is set.
                        edMerchantCode.setText("")
                        tvInvalidCode.text = "Invalid code!"
                        tvInvalidCode.startAnimation(shakeAnim)
                    }

                } else {
                    tvInvalidCode.text = "Enter valid code!"
                }
            }
            R.id.tvNeedHelp -> {
                // Passes the context and a help message with dealTitle spliced between fixed text.
                checkContactAddedOrNot(
                    mContext,
                    "Hi,I need help to redeem the " + dealTitle + " offer in the Deem Offers app."
                )
            }
        }
    }

}
