/*
 * Collects a spend amount and either sends it to the server during first-run setup or hands it
 * back to the caller when opened from the profile. init reads the launch extras, wires the two
 * buttons and picks the amount hint from a country code taken from the extras or, failing that,
 * from the stored preference. Submit with non-empty text either calls validateUserSpend, whose
 * listener moves on to DashboardActivity on status 1, or sets a "UserSpend" result and goes back.
 * The pending request is kept in response so onDestroy can cancel it.
 */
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
import kotlinx.android.synthetic.main.activity_user_spend.*
import retrofit2.Call

/**
 * Lets the user enter the spend amount, with the currency hint taken from the country code
 */
class UserSpendActivity : BaseActivity(), View.OnClickListener {

    private lateinit var mContext: Context

    /**
     * Stays 0 unless the screen was opened from the profile with a "TempCountry" extra; 0 makes
     * init fall back to the stored country code.
     */
    private var tempCountryCode = 0

    private var isFromProfile = false

    /**
     * Holds the in-flight update call; it stays null until validateUserSpend reaches the API.
     */
    private var response: Call<AppResponse<UserModel>>? = null

    /**
     * Method is used to initialize the application resources
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_spend)

        //Initialize the context
        mContext = this@UserSpendActivity

        init()
    }

    /**
     * Method is used to initialize all view and controls
     */
    private fun init() {
        if (intent.extras != null) {
            isFromProfile = intent.extras!!.getBoolean("isFromProfile")
            if (isFromProfile) {
                // getInt returns 0 when the key is missing, which sends init to the
                // preference-based branch below.
                tempCountryCode = intent.extras!!.getInt("TempCountry")
            }
        }

        tvSkip.setOnClickListener(this)
        tvSubmit.setOnClickListener(this)

        // Example: TempCountry 12 gives "OMR 0-100"; with no TempCountry and a stored code of 113
        // the hint is "INR 0-100"; any unlisted code gives "AED 0-100".
        when (tempCountryCode) {
            0 -> {
                when {
                    // A new Prefs is built for each check, so the stored code is read up to four
                    // times.
                    Prefs(mContext).currentCountryCode == 10 -> {
                        edAmount.hint = "AED 0-100"
                    }
                    Prefs(mContext).currentCountryCode == 12 -> {
                        edAmount.hint = "OMR 0-100"
                    }
                    Prefs(mContext).currentCountryCode == 31 -> {
                        edAmount.hint = "BHD 0-100"
                    }
                    Prefs(mContext).currentCountryCode == 113 -> {
                        edAmount.hint = "INR 0-100"
                    }
                    else -> edAmount.hint = "AED 0-100"
                }
            }
            10 -> {
                edAmount.hint = "AED 0-100"
            }
            12 -> {
                edAmount.hint = "OMR 0-100"
            }
            31 -> {
                edAmount.hint = "BHD 0-100"
            }
            113 -> {
                edAmount.hint = "INR 0-100"
            }
            else -> {
                edAmount.hint = "AED 0-100"
            }
        }

    }

    /**
     * Method is used to get the click event and handle the click events
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvSkip -> {
                // During setup, Skip forwards the original extras to the dashboard and finishes,
                // so Back does not return here; from the profile it just goes back without setting
                // a result.
                if (!isFromProfile) {
                    startActivityWithAnim(
                        Intent(
                            mContext,
                            DashboardActivity::class.java
                        ).putExtras(intent), false
                    )
                    finish()
                } else onBackPressed()
            }
            R.id.tvSubmit -> {
                // Blank or whitespace-only input is ignored with no message. The untrimmed text is
                // what gets sent or returned, so " 50 " stays " 50 ".
                if (!TextUtils.isEmpty(edAmount.text.toString().trim())) {
                    if (!isFromProfile)
                        validateUserSpend(edAmount.text.toString())
                    else {
                        val intent = Intent().also {
                            it.putExtra("UserSpend", edAmount.text.toString())
                        }
                        // The result is set before onBackPressed so the caller receives it when
                        // this screen closes.
                        setResult(RESULT_OK, intent)
                        onBackPressed()
                    }
                }
            }
        }
    }

    /**
     * Method is used to send the user spend to the api
     * @param spend: spend
     * @throws RuntimeException
     */
    @Throws(RuntimeException::class)
    private fun validateUserSpend(spend: String) {
        // With no network a dialog is shown, and neither the progress indicator nor the request
        // starts.
        if (!isNetworkAvailable(mContext)) {
            InternetDialog(mContext).show()
            return
        }

        //Show progress
        showProgress(mContext)

        //Initialize the service response listener
        val serviceResponse = object : ServiceResponseListener {
            override fun serviceResponse(resStatus: Int?, objectRes: Any?, errorMessage: String?) {
                //Cancel the progress
                hideProgress()
                // A null response object and any status other than 1 both show errorMessage in an
                // ErrorDialog and keep the user on this screen to try again.
                if (objectRes != null) {
                    val appResponse: AppResponse<*> = objectRes as AppResponse<*>
                    when (appResponse.status) {
                        1 -> {
                            //Redirect to the dashboard screen
                            startActivityWithAnim(
                                Intent(
                                    mContext,
                                    DashboardActivity::class.java
                                ).putExtras(intent), false
                            )
                            // finish removes this screen from the back stack, so Back from the
                            // dashboard does not return to it.
                            finish()
                        }
                        else -> ErrorDialog(mContext, errorMessage!!, false).show()
                    }
                } else ErrorDialog(mContext, errorMessage!!, false).show()
            }
        }

        //Call the api method to update the user spend
        response = WebServiceResponse.getInstance().updateUserSpend(
            Prefs(mContext).userId!!.toInt(),
            spend,
            serviceResponse
        )
    }

    /**
     * Methos is called when the activity is completely destroyed from the android stack
     */
    override fun onDestroy() {
        // Cancels any request still pending when the screen is destroyed; the safe call covers the
        // case where Submit never reached the API.
        super.onDestroy()

        //Cancel the webservice request
        response?.cancel()
    }
}
