/*
 * Collects a name, email and mobile number for a new account, checks them on the device, then asks
 * the server whether the email can be used. On success it opens VerifyOTPActivity with the form
 * fields, country code, device token and advertising id. onCreate applies the stored night mode,
 * starts a background advertising id lookup and wires the click handlers in init. The country
 * picker updates countryCode, the phone hint, the length limit and two Prefs values. checkEmail
 * reads countryCode and advertisingId only when the reply arrives, so their values at that moment
 * are what gets sent.
 */
package com.cytevan.activity

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.text.InputFilter
import android.text.TextUtils
import android.view.View
import android.view.animation.AnimationUtils

import androidx.appcompat.app.AppCompatDelegate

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

import kotlinx.android.synthetic.main.activity_register.*

import retrofit2.Call

class RegisterActivity : BaseActivity(), View.OnClickListener {

    /**
     * Set true in onStart and false in onDestroy; server callbacks show an ErrorDialog only while
     * it is true.
     */
    private var isActive: Boolean = false
    private lateinit var mContext: Context
    private var permissionDialog: PermissionDialog? = null
    /**
     * Holds the email check that is in flight so onDestroy can cancel it; each valid proceed tap
     * replaces it.
     */
    private var response: Call<AppResponse<String>>? = null
    /**
     * Stays empty until GetAdvertisingId succeeds, so an early proceed or a failed lookup sends an
     * empty AdvertiseID extra.
     */
    private var advertisingId = ""
    /**
     * Used when the user never opens the country picker; a pick replaces it.
     */
    private var countryCode = "+971"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Applied from the stored preference before the layout is set; setDefaultNightMode sets
        // the app-wide default, so it also affects other activities.
        if (Prefs(applicationContext).isNightMode)
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        else
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        setContentView(R.layout.activity_register)
        mContext = this
        // Runs off the main thread because the advertising id lookup blocks; it finishes
        // independently of the user filling the form.
        GetAdvertisingId().execute()
        init()
    }

    override fun onStart() {
        super.onStart()
        isActive = true
    }

    private fun init() {

        // The card and each field card get separate animation resources, all started here at once.
        var animation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in)
        cardRegister.startAnimation(animation)

        animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_left_500)
        cardViewName.startAnimation(animation)

        animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_left_700)
        cardViewEmail.startAnimation(animation)

        animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_left_900)
        cardViewMobile.startAnimation(animation)

        tvLogin.setOnClickListener(this)
        floatProceed.setOnClickListener(this)
        tvCountryCode.setOnClickListener(this)
        tvNeedHelp.setOnClickListener(this)
    }

    /**
     * A null view matches no branch, so nothing happens.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvNeedHelp -> {
                checkContactAddedOrNot(
                    mContext,
                    "Hi, I need help with the TravellerPass app."
                )
            }
            R.id.tvLogin -> {
                startActivityWithAnim(Intent(mContext, LoginActivity::class.java), false)
            }
            R.id.floatProceed -> {
                // Checks run in order and stop at the first failure, so only one toast appears;
                // e.g. a name, a valid email and phone "12345" fail the length check with the same
                // message as an empty phone.
                if (TextUtils.isEmpty(edName.text.toString()))
                    showToast(mContext, "Please enter your name")
                else if (!isValidEmail(edEmail.text.toString()))
                    showToast(mContext, "Please enter your valid email address")
                else if (TextUtils.isEmpty(edPhoneNum.text.toString()))
                    showToast(mContext, "Please enter your valid mobile number")
                else if (edPhoneNum.text.toString().length < 7)
                    showToast(mContext, "Please enter your valid mobile number")
                else
                    checkEmail(edEmail.text.toString())
            }
            R.id.tvCountryCode -> {
                CountryCodeDialog(mContext, object : ItemClickListener {
                    override fun onItemClick(position: Int, obj: Any?) {
                        // The cast assumes the dialog passes a CountryModel as obj.
                        val model = obj as CountryModel
                        tvCountryCode.text = model.dialling_code + "-"

                        // Each listed code sets its own hint, length limit and numeric id, writing
                        // that id to both currentCountryCode and countryCode. Any other code keeps
                        // the previous hint and filter and stores 10, the same id as +971.
                        if (model.dialling_code == "+971") {
                            edPhoneNum.hint = "XX XXX XXXX"
                            setMaxLength(9)
                            Prefs(mContext).currentCountryCode = 10
                            Prefs(mContext).countryCode = 10
                        } else if (model.dialling_code == "+973") {
                            edPhoneNum.hint = "XX XXX XXXX"
                            setMaxLength(9)
                            Prefs(mContext).currentCountryCode = 31
                            Prefs(mContext).countryCode = 31
                        } else if (model.dialling_code == "+968") {
                            edPhoneNum.hint = "XXXX XXXX"
                            setMaxLength(8)
                            Prefs(mContext).currentCountryCode = 12
                            Prefs(mContext).countryCode = 12
                        } else if (model.dialling_code == "+974") {
                            edPhoneNum.hint = "XXXXXXX"
                            setMaxLength(7)
                            Prefs(mContext).currentCountryCode = 13
                            Prefs(mContext).countryCode = 13
                        } else if (model.dialling_code == "+91") {
                            edPhoneNum.hint = "XXXXX XXXXX"
                            setMaxLength(10)
                            Prefs(mContext).currentCountryCode = 113
                            Prefs(mContext).countryCode = 113
                        } else {
                            Prefs(mContext).currentCountryCode = 10
                            Prefs(mContext).countryCode = 10
                        }
                        // checkEmail sends this value as the CountryCode extra.
                        countryCode = model.dialling_code!!
                    }
                }).show()
            }
        }
    }

    /**
     * Replaces every existing filter on the field with one LengthFilter. Typing past the limit is
     * blocked, but text already entered is not cut when a shorter limit is set.
     */
    private fun setMaxLength(length: Int) {
        val filterArray = arrayOfNulls<InputFilter>(1)
        filterArray[0] = InputFilter.LengthFilter(length)
        edPhoneNum.filters = filterArray
    }

    /**
     * When offline it shows InternetDialog and sends nothing. Otherwise it shows progress and
     * sends the email, and the callback picks the next step.
     */
    private fun checkEmail(email: String) {

        if (!isNetworkAvailable(mContext)) {
            InternetDialog(mContext).show()
            return
        }

        showProgress(mContext)
        response = WebServiceResponse.getInstance().checkEmail(email,
            object : ServiceResponseListener {
                override fun serviceResponse(
                    resStatus: Int?,
                    objectRes: Any?,
                    errorMessage: String?
                ) {

                    // Progress is hidden first on every reply path.
                    hideProgress()
                    if (objectRes != null) {
                        val response = objectRes as AppResponse<*>
                        // Only status 1 proceeds. It shows the server message as a toast, then
                        // opens OTP verification with the current field texts.
                        if (response.status == 1) {
                            showToast(mContext, errorMessage!!)
                            startActivityWithAnim(
                                Intent(
                                    mContext,
                                    VerifyOTPActivity::class.java
                                )
                                    .putExtra("Name", edName.text.toString())
                                    .putExtra("Email", edEmail.text.toString())
                                    .putExtra("PhoneNum", edPhoneNum.text.toString())
                                    .putExtra("CountryCode", countryCode)
                                    .putExtra("DeviceToken", Prefs(mContext).deviceToken!!)
                                    .putExtra("AdvertiseID", advertisingId)
                                    .putExtra("isFromLogin", false), false
                            )
                            // Finishing removes registration from the back stack, so back from OTP
                            // verification does not return here.
                            finish()
                        } else {
                            // Any other status shows errorMessage in a dialog, and so does a null
                            // reply object, but only while isActive.
                            if (isActive)
                                ErrorDialog(mContext, errorMessage!!, false).show()
                        }
                    } else {
                        if (isActive)
                            ErrorDialog(mContext, errorMessage!!, false).show()
                    }
                }
            })
    }

    /**
     * Inner so it can write the activity's advertisingId and use mContext.
     */
    inner class GetAdvertisingId : AsyncTask<Void, Void, String>() {
        /**
         * Returns the advertising id, or an empty string if Play services or I/O fail; only a
         * found id is stored in Prefs and advertisingId.
         */
        override fun doInBackground(vararg params: Void?): String {

            // Stays null if any of the three caught exceptions occurs.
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
                advertisingId = adInfo?.id!!
                Prefs(mContext).uniqueId = advertisingId
                val isLAT = adInfo?.isLimitAdTrackingEnabled
                return advertisingId
            } catch (e: NullPointerException) {
                e.printStackTrace()
                return ""
            }
        }
    }

    /**
     * Clearing isActive stops late callbacks from opening dialogs; cancelling the stored call
     * drops a pending email check.
     */
    override fun onDestroy() {
        super.onDestroy()
        isActive = false
        if (response != null)
            response!!.cancel()
    }

    private val listener = object : LocationEnableListener {
        override fun enableLocation(isLocationEnable: Boolean, isDeclinePermission: Boolean) {
        }
    }
}
