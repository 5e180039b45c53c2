package com.cytevan.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.cytevan.BaseActivity
import com.cytevan.R
import com.cytevan.dialog.ErrorDialog
import com.cytevan.dialog.InternetDialog
import com.cytevan.listener.ServiceResponseListener
import com.cytevan.model.UserModel
import com.cytevan.network.AppResponse
import com.cytevan.network.WebServiceResponse
import com.cytevan.prefs.Prefs
import kotlinx.android.synthetic.main.activity_enter_membership.*
import retrofit2.Call

/**
 * The membership step of sign-up, opened by VerifyOTPActivity for a new user. It shows the user's
 * name, the server's message and the membership prices in the user's currency, and takes a
 * membership number. Submitting or skipping goes on to the profile steps (UserBirthdayActivity in
 * its sign-up mode); FromRegister and Message ride along the steps' extras to the dashboard, which
 * shows its welcome dialog with them.
 */
class EnterMembershipActivity : BaseActivity(), View.OnClickListener {

    private lateinit var mContext: Context
    private var message = ""
    private var response: Call<AppResponse<UserModel>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enter_membership)
        mContext = this
        init()
    }

    private fun init() {
        val bundle = intent.extras
        if (bundle != null) {
            val currency = bundle.getString("Currency").orEmpty()
            message = bundle.getString("Message").orEmpty()
            tvUserName.text = bundle.getString("UserName").orEmpty()
            tvMessage.text = message
            tvMonthlyPrice.text = "Monthly: $currency ${bundle.getString("MonthlyPrice").orEmpty()}"
            tvYearlyPrice.text = "Yearly: $currency ${bundle.getString("YearlyPrice").orEmpty()}"
        }
        tvSubmit.setOnClickListener(this)
        tvSkip.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Skipping sends an empty number: the server counts the step as done either way.
            R.id.tvSkip -> updateMembershipNum("")
            R.id.tvSubmit -> {
                val membershipNum = edMembershipNum.text.toString().trim()
                if (TextUtils.isEmpty(membershipNum)) {
                    showToast(mContext, "Please enter your membership number")
                } else {
                    updateMembershipNum(membershipNum)
                }
            }
        }
    }

    /**
     * The age is not known before the birthday step, so 0 is sent with the number.
     */
    private fun updateMembershipNum(membershipNum: String) {
        if (!isNetworkAvailable(mContext)) {
            InternetDialog(mContext).show()
            return
        }
        showProgress(mContext)
        response = WebServiceResponse.getInstance().updateMembershipNum(
            Prefs(mContext).userId.toInt(),
            membershipNum,
            0,
            object : ServiceResponseListener {
                override fun serviceResponse(resStatus: Int?, objectRes: Any?, errorMessage: String?) {
                    hideProgress()
                    val appResponse = objectRes as AppResponse<*>?
                    if (appResponse?.status == 1) {
                        Prefs(mContext).membershipNum = membershipNum
                        goToProfileSteps()
                    } else {
                        ErrorDialog(mContext, errorMessage.orEmpty(), false).show()
                    }
                }
            })
    }

    private fun goToProfileSteps() {
        startActivityWithAnim(
            Intent(mContext, UserBirthdayActivity::class.java)
                .putExtra("FromRegister", true)
                .putExtra("Message", message), false
        )
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        response?.cancel()
    }
}
