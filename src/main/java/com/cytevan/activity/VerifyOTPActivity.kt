/*
 * Verifies the one-time code for a sign-up or login and then opens the next screen. The details
 * collected earlier arrive as extras and are kept in fields. When four digits are entered, or
 * Validate is tapped, they are sent with a SHA-256 hash of the code. On success the returned user
 * is saved to Prefs, a "FinishActivity" broadcast is sent, and the user goes to the dashboard or
 * to the membership screen. Rejected codes are counted in `count`, and repeated failures send the
 * user back to LoginActivity. The resend control calls checkEmail, and only the validation request
 * is kept in `response` for cancelling in onDestroy.
 */
package com.cytevan.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.cytevan.BaseActivity
import com.cytevan.R
import com.cytevan.dialog.ErrorDialog
import com.cytevan.dialog.InternetDialog
import com.cytevan.listener.ServiceResponseListener
import com.cytevan.model.UserModel
import com.cytevan.network.AppResponse
import com.cytevan.network.WebServiceResponse
import com.cytevan.prefs.Prefs
import com.cytevan.utils.MerchantCodeValidation
import com.cytevan.widget.PinEntryEditText
import retrofit2.Call

class VerifyOTPActivity : BaseActivity() {

    private var response: Call<AppResponse<UserModel>>? = null
    private var name = ""
    private var email = ""
    private var mobileNum = ""
    private var countryCode = ""
    private var deviceToken = ""
    private var advertisingId = ""
    private lateinit var mContext: Context
    /**
     * Number of codes the server has rejected in this activity's lifetime; it is compared against
     * 5 in validateUser.
     */
    private var count = 0
    private var isFromLogin = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_otp)
        mContext = this
        init()
    }

    private fun init() {

        val bundle = intent.extras
        if (bundle != null) {
            // When a bundle is present, each of these six string extras must be in it, otherwise
            // the `!!` throws during startup.
            name = bundle.getString("Name")!!
            email = bundle.getString("Email")!!
            mobileNum = bundle.getString("PhoneNum")!!
            countryCode = bundle.getString("CountryCode")!!
            deviceToken = bundle.getString("DeviceToken")!!
            advertisingId = bundle.getString("AdvertiseID")!!
            isFromLogin = bundle.getBoolean("isFromLogin")

            findViewById<AppCompatTextView>(R.id.tvEmail).text = email

            // The signed-out label only makes sense after a login, so the sign-up flow hides it.
            if (!isFromLogin) {
                findViewById<AppCompatTextView>(R.id.tvSignedOut).visibility = View.GONE
            }

        }

        findViewById<AppCompatTextView>(R.id.tvResendOTP).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                checkEmail(email)
            }
        })

        findViewById<PinEntryEditText>(R.id.edOTP).setOnPinEnteredListener(object : PinEntryEditText.OnPinEnteredListener {
            override fun onPinEntered(str: CharSequence) {
                // Submits as soon as the fourth digit is typed, without waiting for the Validate
                // button.
                if (str.length == 4) {
                    validateUser(name, email, mobileNum, countryCode, deviceToken, str.toString())
                }
            }


        })

        findViewById<AppCompatTextView>(R.id.tvValidate).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Repeats the four-character check so a manual tap with a partial code only shows
                // a toast.
                if (findViewById<PinEntryEditText>(R.id.edOTP).text.toString().length == 4) {
                    validateUser(name,
                        email,
                        mobileNum,
                        countryCode,
                        deviceToken,
                        findViewById<PinEntryEditText>(R.id.edOTP).text.toString())
                } else {
                    showToast(mContext, "Please enter your OTP")

                }
            }
        })

        findViewById<AppCompatTextView>(R.id.tvNeedHelp).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                checkContactAddedOrNot(mContext, "Hi, I need help with the TravellerPass app.")

            }
        })

    }


    private fun validateUser(
        userName: String,
        email: String,
        mobileNo: String,
        countryCode: String,
        deviceToken: String,
        otp: String
    ) {
        if (!isNetworkAvailable(mContext)) {
            InternetDialog(mContext).show()
        } else {
            showProgress(mContext)

            // The code is passed only as its SHA-256 hash, and advertisingId comes from the field
            // rather than a parameter.
            response = WebServiceResponse.getInstance().validateUser(userName, email,
                mobileNo, countryCode,
                deviceToken, advertisingId, MerchantCodeValidation.HashSHA256(otp), object : ServiceResponseListener {
                    override fun serviceResponse(
                        resStatus: Int?,
                        objectRes: Any?,
                        errorMessage: String?
                    ) {
                        hideProgress()
                        if (objectRes != null) {
                            val response = objectRes as AppResponse<*>
                            if (response.status == 1) {
                                val userModel = response.DATA as UserModel
                                // Each Prefs(mContext) builds a new accessor, and all of them
                                // write to the same saved session. The `!!` on the token and id
                                // means a success response without them throws.
                                Prefs(mContext).accessToken = userModel.accesstoken!!
                                Prefs(mContext).userId = userModel.iUserID!!
                                Prefs(mContext).isLogin = true
                                Prefs(mContext).email = userModel.vEmail
                                // The server's country code is joined to the local number as text,
                                // for example "+1" and "5550100" become "+15550100".
                                Prefs(mContext).mobileNumber = userModel.vMobileCountryCode + mobileNo
                                Prefs(mContext).userName = userModel.vUserName
                                Prefs(mContext).membershipNum = userModel.iMembershipCode.toString()

                                // Sends a broadcast with the action "FinishActivity" before
                                // navigating, so any receiver registered for that action is told
                                // the login finished.
                                sendBroadcast(Intent("FinishActivity"))

                                showToast(mContext, response.MESSAGE!!)

                                // Registered users (isRegistered == 1) go to the dashboard with
                                // CLEAR_TASK | NEW_TASK, which leaves it as the only screen in the
                                // back stack. Other users get the membership screen with the
                                // pricing details and the server message.
                                if (userModel.isRegistered == 1) {
                                    startActivityWithAnim(Intent(mContext,DashboardActivity::class.java)
                                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                            or Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            or Intent.FLAG_ACTIVITY_NEW_TASK),false)
                                    finish()
                                } else {
                                    startActivityWithAnim(Intent(mContext,EnterMembershipActivity::class.java)
                                        .putExtra("UserName", userModel.vUserName)
                                        .putExtra("Currency", userModel.tCurrency)
                                        .putExtra("MonthlyPrice", userModel.tMonthlyPricing)
                                        .putExtra("Message", response.MESSAGE)
                                        .putExtra("YearlyPrice", userModel.tYearlyPricing),false)
                                    finish()
                                }
                            } else {
                                // After repeated wrong OTPs the user is sent back to login
                                if (count==5){
                                    startActivity(Intent(mContext,LoginActivity::class.java)
                                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                            or Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            or Intent.FLAG_ACTIVITY_NEW_TASK))
                                   finish()
                                }else {
                                    count = count + 1
                                    // Clears the entered digits for another try and reuses the
                                    // email label to show the error, hiding the "sent" notice.
                                    findViewById<PinEntryEditText>(R.id.edOTP).setText("")
                                    findViewById<AppCompatTextView>(R.id.tvPasswordSent).visibility = View.GONE
                                    findViewById<AppCompatTextView>(R.id.tvEmail).text = "Incorrect OTP. Please check and enter the correct OTP"
                                }
                            }
                        } else {
                            ErrorDialog(mContext, errorMessage!!, false).show()
                        }
                    }
                })
        }
    }

    private fun checkEmail(email: String) {
        if (!isNetworkAvailable(mContext)) {
            InternetDialog(mContext).show()
        } else {
            showProgress(mContext)
            // Runs when the resend control is tapped. On status 1 the text shown comes from
            // errorMessage, not from the response's MESSAGE.
            WebServiceResponse.getInstance().checkEmail(email, object : ServiceResponseListener {
                override fun serviceResponse(
                    resStatus: Int?,
                    objectRes: Any?,
                    errorMessage: String?
                ) {
                    hideProgress()
                    if (objectRes != null) {
                        val response = objectRes as AppResponse<*>
                        if (response.status == 1) {
                            showToast(mContext, errorMessage!!)
                        } else {
                            ErrorDialog(mContext, errorMessage!!, false).show()
                        }
                    } else {
                        ErrorDialog(mContext, errorMessage!!, false).show()
                    }
                }
            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels only the pending validation call, because the checkEmail request is not kept in
        // a field.
        response?.cancel()
    }
}
