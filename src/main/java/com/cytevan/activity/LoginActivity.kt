/*
 * Collects a name, an email and a mobile number with a selectable dialling code, validates them
 * locally, then asks a web service to check the email. On status 1 it passes the entered values,
 * the saved device token and the advertising id to VerifyOTPActivity and closes itself; any other
 * reply or a null reply shows an ErrorDialog. onCreate starts a background advertising-id lookup
 * that fills advertisingId and Prefs. Choosing a dialling code changes the phone field's hint and
 * maximum length and writes numeric codes to Prefs. The pending web call is kept so onDestroy can
 * cancel it.
 */
package com.cytevan.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.view.animation.AnimationUtils
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.cytevan.BaseActivity
import com.cytevan.R
import com.cytevan.dialog.CountryCodeDialog
import com.cytevan.dialog.ErrorDialog
import com.cytevan.dialog.InternetDialog
import com.cytevan.dialog.PermissionDialog
import com.cytevan.listener.ItemClickListener
import com.cytevan.listener.LocationEnableListener
import com.cytevan.listener.ServiceResponseListener
import com.cytevan.model.CountryModel
import com.cytevan.network.AppResponse
import com.cytevan.network.WebServiceResponse
import com.cytevan.prefs.Prefs
import java.io.IOException
import kotlinx.android.synthetic.main.activity_login.*
import retrofit2.Call

class LoginActivity : BaseActivity(), View.OnClickListener {
    /**
     * Holds the last checkEmail call; stays null until Proceed passes validation while online.
     */
    private var response: Call<AppResponse<String>>? = null
    private var permissionDialog: PermissionDialog? = null
    private lateinit var mContext: Context
    /**
     * Empty until GetAdvertisingId succeeds; it is sent as the AdvertiseID extra whatever its
     * value at that moment.
     */
    private var advertisingId = ""
    /**
     * Used as the CountryCode extra when the picker is never opened; each pick replaces it with
     * the chosen dialling code.
     */
    private var countryCode = "+971"

    @SuppressLint("HardwareIds")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        mContext = this
        // Runs in the background, so advertisingId stays empty until it finishes, and an early Proceed
        // passes an empty advertising id.
        GetAdvertisingId().execute()
        init()
    }

    private val listener = object : LocationEnableListener {
        override fun enableLocation(isLocationEnable: Boolean, isDeclinePermission: Boolean) {}
    }

    // Reads the advertising id off the main thread and stores it as the unique id
    inner class GetAdvertisingId : AsyncTask<Void?, Void?, String?>() {
        /**
         * If any of the three caught exceptions occurs, adInfo stays null and the following block
         * falls into the NullPointerException branch and returns an empty string.
         */
        override fun doInBackground(vararg p0: Void?): String {
            var adInfo: AdvertisingIdClient.Info? = null
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext)
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: GooglePlayServicesRepairableException) {
                e.printStackTrace()
            } catch (e: GooglePlayServicesNotAvailableException) {
                e.printStackTrace()
            }
            try {
                // A null info or null id throws here before Prefs is written, so advertisingId and
                // the stored unique id keep their earlier values.
                advertisingId = adInfo!!.id!!
                Prefs(mContext).uniqueId = advertisingId
                adInfo.isLimitAdTrackingEnabled!!
            } catch (e: NullPointerException) {
                e.printStackTrace()
                return ""
            }
            return advertisingId
        }

    }

    private fun init() {
        // The login card fades in while the three field cards each run their own slide-in
        // animation resource.
        val fadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in)
        cardLogin.startAnimation(fadeInAnimation)
        val slideInLeft500 = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_left_500)
        cardViewName.startAnimation(slideInLeft500)
        val slideInLeft700 = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_left_700)
        cardViewEmail.startAnimation(slideInLeft700)
        val slideInLeft900 = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_left_900)
        cardViewMobile.startAnimation(slideInLeft900)
        floatProceed.setOnClickListener(this)
        tvRegister.setOnClickListener(this)
        tvNeedHelp.setOnClickListener(this)
        tvCountryCode.setOnClickListener(this)
    }

    /**
     * One handler serves all four clickable views, chosen by view id.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.floatProceed -> {
                // Checks run in order and the first failure shows a toast and stops; only input
                // passing all of them reaches the network. Example: "12345" is not empty but its
                // length 5 is under 7, so it is rejected.
                if (edUserName.text.toString().isEmpty()) {
                    showToast(mContext, "Please enter your name")
                } else if (!isValidEmail(edEmail.text.toString())) {
                    showToast(mContext, "Please enter your valid email address")
                } else if (edPhoneNum.text.toString().isEmpty()) {
                    showToast(mContext, "Please enter your valid mobile number")
                } else if (edPhoneNum.text.toString().length < 7) {
                    showToast(mContext, "Please enter your valid mobile number")
                } else {
                    checkEmail(edEmail.text.toString())
                }

            }
            R.id.tvRegister -> startActivityWithAnim(
                Intent(mContext, RegisterActivity::class.java), false
            )
            R.id.tvNeedHelp -> checkContactAddedOrNot(
                mContext,
                "Hi, I need help logging with the TravellerPass app."
            )
            R.id.tvCountryCode -> {
                val dialog = CountryCodeDialog(mContext, object : ItemClickListener {
                    override fun onItemClick(position: Int, obj: Any?) {
                        val item = obj as CountryModel
                        // The label shows the chosen code followed by "-".
                        tvCountryCode.text = item.dialling_code + "-"
                        // Each listed code sets a hint and a maximum digit count and stores one
                        // number in both Prefs fields; e.g. "+968" limits the field to 8
                        // characters and stores 12. Any unlisted code keeps the current hint and
                        // limit and stores 10.
                        if (item.dialling_code == "+971") {
                            edPhoneNum.hint = "XX XXX XXXX"
                            setMaxLength(9)
                            Prefs(mContext).currentCountryCode = 10
                            Prefs(mContext).countryCode = 10
                        } else if (item.dialling_code == "+973") {
                            edPhoneNum.hint = "XX XXX XXXX"
                            setMaxLength(9)
                            Prefs(mContext).currentCountryCode = 31
                            Prefs(mContext).countryCode = 31
                        } else if (item.dialling_code == "+968") {
                            edPhoneNum.hint = "XXXX XXXX"
                            setMaxLength(8)
                            Prefs(mContext).currentCountryCode = 12
                            Prefs(mContext).countryCode = 12
                        } else if (item.dialling_code == "+974") {
                            edPhoneNum.hint = "XXXXXXX"
                            setMaxLength(7)
                            Prefs(mContext).currentCountryCode = 13
                            Prefs(mContext).countryCode = 13
                        } else if (item.dialling_code == "+91") {
                            edPhoneNum.hint = "XXXXX XXXXX"
                            setMaxLength(10)
                            Prefs(mContext).currentCountryCode = 113
                            Prefs(mContext).countryCode = 113
                        } else {
                            Prefs(mContext).currentCountryCode = 10
                            Prefs(mContext).countryCode = 10
                        }
                        // The dialling code must be non-null; it becomes the CountryCode extra
                        // passed on after the email check.
                        countryCode = item.dialling_code!!
                    }
                })
                dialog.show()
            }
        }
    }

    private fun setMaxLength(max: Int) {
        // Assigning a new array replaces every filter on the field, leaving only this length
        // limit.
        val filterArray = arrayOfNulls<InputFilter>(1)
        filterArray[0] = InputFilter.LengthFilter(max)
        edPhoneNum.filters = filterArray
    }

    private fun checkEmail(email: String) {
        // When offline, a dialog is shown and no progress indicator or request is started.
        if (!isNetworkAvailable(mContext)) {
            val internetDialog = InternetDialog(mContext)
            internetDialog.show()
            return
        }
        showProgress(mContext)
        response = WebServiceResponse.getInstance().checkEmail(email, object : ServiceResponseListener {
            override fun serviceResponse(resStatus: Int?, objectRes: Any?, errorMessage: String?) {
                // The progress indicator is hidden before any branch, so it clears on success,
                // error and null replies alike.
                hideProgress()
                if (objectRes != null) {
                    // Only status 1 counts as success; errorMessage is then shown as a toast and
                    // must be non-null, as in both error branches.
                    if ((objectRes as AppResponse<String?>).status == 1) {
                        showToast(mContext, errorMessage!!)
                        val i = Intent(mContext, VerifyOTPActivity::class.java)
                        // These extras carry the form values, the dialling code, the device token
                        // from Prefs (which must be non-null) and the advertising id, with
                        // isFromLogin set to true.
                        i.putExtra("Name", edUserName.text.toString())
                                .putExtra("Email", edEmail.text.toString())
                                .putExtra("PhoneNum", edPhoneNum.text.toString())
                                .putExtra("CountryCode", countryCode)
                                .putExtra("DeviceToken", Prefs(mContext).deviceToken!!)
                                .putExtra("AdvertiseID", advertisingId)
                                .putExtra("isFromLogin", true)
                        startActivityWithAnim(i, false)
                        // Finishing removes the login screen, so Back from the next screen does
                        // not return here.
                        finish()
                    } else {
                        ErrorDialog(mContext, errorMessage!!, false).show()
                    }
                } else {
                    ErrorDialog(mContext, errorMessage!!, false).show()
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels a request still pending when the screen is destroyed; the safe call skips this
        // when no request was made.
        response?.cancel()
    }
}
