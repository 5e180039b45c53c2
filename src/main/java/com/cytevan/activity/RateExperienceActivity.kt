/*
 * Reads the redemption's transaction, deal and outlet from the intent, and shows the deal title
 * and how many ratings it already has. On submit it sends either a star rating or a comment-only
 * feedback. Both requests report to the shared responseListener, which on status 1 restarts the
 * dashboard and finishes this screen.
 */
package com.cytevan.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.cytevan.BaseActivity
import com.cytevan.R
import com.cytevan.dialog.InternetDialog
import com.cytevan.listener.ServiceResponseListener
import com.cytevan.network.GeneralResponse
import com.cytevan.network.WebServiceResponse

import kotlinx.android.synthetic.main.activity_rate_experience.*

/**
 * Last step of a redemption: the user rates the deal (stars, with an optional comment) or leaves a
 * comment alone, then goes back to the dashboard.
 */
class RateExperienceActivity : BaseActivity(), View.OnClickListener {

    private lateinit var mContext: Context
    private var transactionId = ""
    private var dealId = 0
    private var outletId = 0
    private var dealTitle = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rate_experience)
        mContext = this
        setToolbar()
        init()
    }

    private fun init() {
        intent.extras?.let {
            transactionId = it.getString("TransactionId") ?: ""
            dealId = it.getInt("DealId")
            outletId = it.getInt("OutletId")
            dealTitle = it.getString("DealTitle") ?: ""
            val ratingCount = it.getInt("RatingCount")
            // A missing or zero count hides the line rather than showing "0 ratings so far".
            if (ratingCount > 0) tvRatingCount.text = "$ratingCount ratings so far"
            else tvRatingCount.visibility = View.GONE
        }
        tvOfferTitle.text = dealTitle
        tvSubmit.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvSubmit -> {
                // The float rating is truncated: 3.5 stars sends 3, and 0.5 counts as no rating,
                // so only a comment can then be sent.
                val stars = ratingBar.rating.toInt()
                val comment = edComment.text.toString().trim()
                // Stars go to offer/rating with the comment if any; a comment alone to offer/feedback.
                if (stars > 0) sendRating(stars, comment)
                else if (comment.isNotEmpty()) sendFeedback(comment)
                else showToast(mContext, "Please rate your experience or leave a comment")
            }
        }
    }

    // Unlike feedback, the rating carries the comment too, which may be empty.
    private fun sendRating(stars: Int, comment: String) {
        if (!isNetworkAvailable(mContext)) {
            InternetDialog(mContext).show()
            return
        }
        showProgress(mContext)
        WebServiceResponse.getInstance().rateOffer(dealId, outletId, transactionId, stars, comment, responseListener)
    }

    private fun sendFeedback(comment: String) {
        if (!isNetworkAvailable(mContext)) {
            InternetDialog(mContext).show()
            return
        }
        showProgress(mContext)
        WebServiceResponse.getInstance().feedbackOffer(dealId, outletId, transactionId, comment, responseListener)
    }

    // One property serves both requests. It is built with the activity, and mContext is read only
    // when a reply arrives, after onCreate.
    private val responseListener = object : ServiceResponseListener {
        override fun serviceResponse(resStatus: Int?, objectRes: Any?, errorMessage: String?) {
            hideProgress()
            // Only a GeneralResponse with status 1 is success; a null reply falls through to the
            // toast.
            if (objectRes != null && (objectRes as GeneralResponse).status == 1) {
                // On success the server's message is shown only when it is present.
                errorMessage?.let { showToast(mContext, it) }
                // Back to a fresh dashboard, with the redemption screens cleared from the stack.
                startActivity(
                    Intent(mContext, DashboardActivity::class.java).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    )
                )
                finish()
            } else showToast(mContext, errorMessage ?: "Something went wrong, please try again")
        }
    }
}
