/*
 * Loads, shows and edits the signed-in user's profile inside DashboardActivity. When the view is
 * created, init wires the click listeners, reads the stored country code and shows the app
 * version, then getUserProfile fetches the profile and setUserData fills the views. Tapping a
 * field opens a picker activity with request codes 101 to 105, and onActivityResult writes the
 * picked value into the views and into the gender, userStatus and userBirthDate fields that saving
 * sends. The country-code dialog resets the phone field's hint, length cap and tempCountryCode.
 * Save checks the phone length, then updateUserProfile sends every field, stores the results in
 * Prefs and tells the host whether the membership has expired.
 */
package com.cytevan.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.InputFilter
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.cytevan.R
import com.cytevan.activity.DashboardActivity
import com.cytevan.activity.UserBirthdayActivity
import com.cytevan.activity.UserGenderActivity
import com.cytevan.activity.UserNationalityActivity
import com.cytevan.activity.UserSpendActivity
import com.cytevan.activity.UserStatusActivity
import com.cytevan.dialog.CountryCodeDialog
import com.cytevan.dialog.InternetDialog
import com.cytevan.listener.ItemClickListener
import com.cytevan.listener.MembershipListener
import com.cytevan.listener.ServiceResponseListener
import com.cytevan.model.CountryModel
import com.cytevan.model.UserModel
import com.cytevan.network.AppResponse
import com.cytevan.network.WebServiceResponse
import com.cytevan.prefs.Prefs

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.fragment_edit_profile.*

import retrofit2.Call

/**
 * The host activity must be a DashboardActivity that also implements MembershipListener, because
 * both casts below are unchecked and throw ClassCastException otherwise.
 */
class EditProfileFragment : Fragment(), View.OnClickListener {

    /**
     * Assigned in onCreateView, so any use before the view is inflated throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mContext: Context
    /**
     * Receives the expired or active membership state after a successful profile update.
     */
    private lateinit var membershipListener: MembershipListener
    /**
     * Holds the latest call returned by getUserData or editUserProfile, and each new request
     * overwrites it.
     */
    private var response: Call<AppResponse<UserModel>>? = null
    /**
     * Starts from the stored Prefs value and is changed by the country-code dialog. It is passed
     * to UserSpendActivity as "TempCountry" and written back to Prefs only after a successful
     * update.
     */
    private var tempCountryCode = 0
    /**
     * Filled only from picker results in onActivityResult. setUserData shows the gender and status
     * icons without setting these fields, so they stay empty until the matching picker returns.
     */
    private var gender: String = ""
    private var userStatus: String = ""
    private var userBirthDate: String = ""
    /**
     * Holds the dialling code sent on save. It is set first from the server profile and later from
     * the dialog.
     */
    private var countryCode: String = ""

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the attaching context does not implement
        // MembershipListener.
        membershipListener = context as MembershipListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_edit_profile, container, false)
        mContext = activity as DashboardActivity
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // init must run here because the synthetic view accessors look up views in the inflated
        // fragment view, which does not exist earlier.
        init()
    }

    private fun init() {
        fmBirthdate.setOnClickListener(this)
        fmAge.setOnClickListener(this)
        fmNationality.setOnClickListener(this)
        fmSpend.setOnClickListener(this)
        llGender.setOnClickListener(this)
        llStatus.setOnClickListener(this)
        tvSave.setOnClickListener(this)
        tvCountryCode.setOnClickListener(this)
        (mContext as DashboardActivity).toolbar.logo = ColorDrawable(resources.getColor(android.R.color.transparent))
        tempCountryCode = Prefs(mContext).currentCountryCode
        try {
            // Reads this app's own package info to get versionName for the version label.
            val pInfo = if (context != null && context?.packageManager != null) {
                context?.packageManager?.getPackageInfo(context?.packageName, 0)
            } else {
                null
            }
            tvVersion.text = "Version " + pInfo?.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        // Runs last so the click listeners are in place before the server data fills the views.
        getUserProfile()
    }

    override fun onClick(v: View?) {
        // Each picker opens with "isFromProfile" set to true, and its request code picks the
        // matching branch in onActivityResult.
        when (v?.id) {
            R.id.fmNationality -> startActivityForResult(
                Intent(mContext, UserNationalityActivity::class.java).putExtra(
                    "isFromProfile",
                    true
                ), 101
            )
            R.id.fmSpend -> startActivityForResult(
                Intent(mContext, UserSpendActivity::class.java).putExtra("isFromProfile", true).putExtra(
                    "TempCountry",
                    tempCountryCode
                ),
                102
            )
            R.id.llGender -> startActivityForResult(
                Intent(mContext, UserGenderActivity::class.java).putExtra("isFromProfile", true),
                103
            )
            R.id.llStatus -> startActivityForResult(
                Intent(mContext, UserStatusActivity::class.java).putExtra("isFromProfile", true),
                104
            )
            // The age and birthdate rows open the same activity with the same code 105, so one
            // result branch updates both the age and birthdate views.
            R.id.fmAge -> startActivityForResult(
                Intent(mContext, UserBirthdayActivity::class.java).putExtra(
                    "isFromProfile",
                    true
                ), 105
            )
            R.id.fmBirthdate -> startActivityForResult(
                Intent(mContext, UserBirthdayActivity::class.java).putExtra(
                    "isFromProfile",
                    true
                ), 105
            )
            // The dialog calls back with a CountryModel, which is cast directly, so the callback
            // expects no other object type.
            R.id.tvCountryCode -> {
                val callBack = object : ItemClickListener {
                    override fun onItemClick(position: Int, obj: Any?) {
                        obj as CountryModel
                        tvCountryCode.text = (obj.dialling_code + "-")
                        // Each known dialling code clears the typed number, sets a hint pattern
                        // and caps the length. For example, "+974" gives the hint "XXXXXXX" and
                        // allows at most 7 characters.
                        if (obj.dialling_code == "+971") {
                            edPhoneNum.setText("")
                            edPhoneNum.hint = "XX XXX XXXX"
                            tempCountryCode = 10
                            setMaxLength(9)
                        } else if (obj.dialling_code == "+973") {
                            edPhoneNum.setText("")
                            edPhoneNum.hint = "XX XXX XXXX"
                            tempCountryCode = 31
                            setMaxLength(9)
                        } else if (obj.dialling_code == "+968") {
                            edPhoneNum.setText("")
                            edPhoneNum.hint = "XXXX XXXX"
                            tempCountryCode = 12
                            setMaxLength(8)
                        } else if (obj.dialling_code == "+974") {
                            edPhoneNum.setText("")
                            edPhoneNum.hint = "XXXXXXX"
                            tempCountryCode = 13
                            setMaxLength(7)
                        } else if (obj.dialling_code == "+91") {
                            edPhoneNum.setText("")
                            edPhoneNum.hint = "XXXXX XXXXX"
                            tempCountryCode = 113
                            setMaxLength(10)
                        } else {
                            tempCountryCode = 10
                            setMaxLength(10)
                        }
                        // Saved after the branches so that every selection, listed or not, updates
                        // the code sent on save.
                        countryCode = obj.dialling_code!!
                    }
                }
                CountryCodeDialog(mContext, callBack).show()
            }
            R.id.tvSave -> {
                // An empty number passes and is sent empty, while 1 to 6 characters are rejected.
                // For example, "12345" shows the toast, and "1234567" goes through.
                if (!TextUtils.isEmpty(edPhoneNum.text.toString()) && edPhoneNum.text.toString().length < 7) {
                    (mContext as DashboardActivity).showToast(mContext, "Please enter valid phone number")
                } else {
                    // The arguments are positional and must follow updateUserProfile's parameter
                    // order. The promo code is always sent empty from here.
                    updateUserProfile(
                        gender,
                        tvAge.text.toString(),
                        tvNationality.text.toString(),
                        edMembershipCode.text.toString(),
                        tvEmail.text.toString(),
                        countryCode,
                        edPhoneNum.text.toString(),
                        "",
                        edUserName.text.toString().trim(),
                        userBirthDate,
                        tvSpend.text.toString(),
                        userStatus
                    )
                }
            }
        }
    }

    /**
     * Replaces all existing filters on edPhoneNum with a single length filter. The filter applies
     * to later edits only and does not trim text already in the field.
     */
    private fun setMaxLength(length: Int) {
        val maxLengthFilter = InputFilter.LengthFilter(length)
        val filterArray = arrayOf<InputFilter>(maxLengthFilter)
        edPhoneNum.filters = filterArray
    }

    /**
     * Each branch needs RESULT_OK, so cancelled pickers leave the fields and views unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 105 && resultCode == Activity.RESULT_OK) {
            // The date arrives as yyyy-MM-dd and is shown as the day plus the short month name in
            // the device locale, with the year dropped. userBirthDate keeps the full string for
            // saving.
            userBirthDate = data?.getStringExtra("userBirthDate")!!
            val inputFormatter = SimpleDateFormat("yyyy-MM-dd")
            val outputFormatter = SimpleDateFormat("dd MMM")
            val date = inputFormatter.parse(userBirthDate)
            val str = outputFormatter.format(date)
            tvBirthDate.text = str
            // Age arrives as an int extra and falls back to 0 when it is missing.
            tvAge.text = data?.getIntExtra("age", 0).toString()
        } else if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            val string = data?.getStringExtra("Nationality")
            // A nationality longer than 5 characters shrinks the label to 14sp, and nothing here
            // restores the size for shorter values.
            if (string?.length!! > 5) {
                tvNationality.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14F)
            }
            tvNationality.text = string
        } else if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
            tvSpend.text = data?.getStringExtra("UserSpend")
        } else if (requestCode == 103 && resultCode == Activity.RESULT_OK) {
            gender = data?.getStringExtra("UserGender")!!
            // Only "Male", in any letter case, shows the male icon, and every other value shows
            // the female icon.
            if (gender.equals("Male", ignoreCase = true)) {
                ivGender.setImageResource(R.drawable.ic_male)
            } else {
                ivGender.setImageResource(R.drawable.ic_female)
            }
            // The icon view may have been hidden by setUserData, so it is made visible again here.
            ivGender.visibility = View.VISIBLE
        } else if (requestCode == 104 && resultCode == Activity.RESULT_OK) {
            userStatus = data?.getStringExtra("UserStatus")!!
            // "Single" and "Married" get their own icons, and any other status gets the family
            // icon.
            if (userStatus.equals("Single", ignoreCase = true)) {
                ivStatus.setImageResource(R.drawable.ic_male)
            } else if (userStatus.equals("Married", ignoreCase = true)) {
                ivStatus.setImageResource(R.drawable.ic_married)
            } else {
                ivStatus.setImageResource(R.drawable.ic_family)
            }
            ivStatus.visibility = View.VISIBLE
        }
    }

    /**
     * Copies the server profile into the views and stores the membership code in Prefs when one is
     * present.
     */
    private fun setUserData(model: UserModel) {
        if (!TextUtils.isEmpty(model.iMembershipCode)) {
            Prefs(mContext).membershipNum = model.iMembershipCode.toString()
            edMembershipCode.setText(model.iMembershipCode)
        }
        // Age "0" is treated as unset and leaves the age label as it is.
        if (model.iAge != "0") {
            tvAge.text = model.iAge
        }
        // A gender other than male or female hides the icon instead of choosing a default.
        if (model.eGender.equals("male", ignoreCase = true)) {
            ivGender.setImageResource(R.drawable.ic_male)
        } else if (model.eGender.equals("female", ignoreCase = true)) {
            ivGender.setImageResource(R.drawable.ic_female)
        } else {
            ivGender.visibility = View.GONE
        }
        tvNationality.text = model.vCountry
        // An empty birthdate leaves the label unchanged. Otherwise yyyy-MM-dd is reduced to day
        // and short month, as in onActivityResult.
        if (!TextUtils.isEmpty(model.dBirthdate)) {
            val inputFormatter = SimpleDateFormat("yyyy-MM-dd")
            val outputFormatter = SimpleDateFormat("dd MMM")
            val date = inputFormatter.parse(model.dBirthdate)
            val str = outputFormatter.format(date)
            tvBirthDate.text = str
        }
        // A status outside single, married or family hides the status icon.
        if (model.eMaritalStatus.equals("single", ignoreCase = true)) {
            ivStatus.setImageResource(R.drawable.ic_male)
        } else if (model.eMaritalStatus.equals("married", ignoreCase = true)) {
            ivStatus.setImageResource(R.drawable.ic_married)
        } else if (model.eMaritalStatus.equals("family", ignoreCase = true)) {
            ivStatus.setImageResource(R.drawable.ic_family)
        } else {
            ivStatus.visibility = View.GONE
        }
        // The user name is shown uppercased in the default locale, and the trimmed uppercase text
        // is what gets saved.
        edUserName.setText(model.vUserName?.uppercase(Locale.getDefault()))
        edPhoneNum.setText(model.vMobileNo.toString())
        // The server value becomes the code sent on save until the dialog replaces it.
        countryCode = model.vMobileCountryCode!!
        tvCountryCode.text = (model.vMobileCountryCode + "-")
        tvEmail.text = model.vEmail.toString()
        // Expiry arrives with a time part and is shown as dd-MM-yyyy under an "EXP DATE" line.
        if (!TextUtils.isEmpty(model.dExpiredDate)) {
            val inputFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val outputFormatter = SimpleDateFormat("dd-MM-yyyy")
            val date = inputFormatter.parse(model.dExpiredDate)
            val str = outputFormatter.format(date)
            tvExpDate.text = ("EXP DATE \n$str")
        }
        tvSpend.text = model.iSpend.toString()
    }

    /* api implementation */
    /* get user profile*/
    private fun getUserProfile() {
        // With no network, only the dialog appears and no request is made.
        if (!(mContext as DashboardActivity).isNetworkAvailable(mContext)) {
            InternetDialog(mContext).show()
        } else {
            (mContext as DashboardActivity).showProgress(mContext)
            response = WebServiceResponse.getInstance().getUserData(object : ServiceResponseListener {
                override fun serviceResponse(resStatus: Int?, objectRes: Any?, errorMessage: String?) {
                    (mContext as DashboardActivity).hideProgress()
                    // A profile that arrives after the user left the screen has no views to fill.
                    if (view == null) return
                    // A null result only hides the progress and shows nothing.
                    objectRes?.let {
                        val response = objectRes as AppResponse<UserModel>
                        // A present DATA fills the screen, and a missing DATA shows the server's
                        // error message.
                        if (response.DATA != null) {
                            setUserData(response.DATA!!)
                        } else {
                            (mContext as DashboardActivity).showToast(mContext, errorMessage!!)
                        }
                    }
                }
            })
        }
    }

    /*update user profile*/
    private fun updateUserProfile(
        gender: String,
        age: String,
        country: String,
        membershipCode: String,
        email: String,
        countryCode: String,
        mobileNo: String,
        promoCode: String,
        userName: String,
        userBirthDate: String,
        spendAmount: String,
        maritalStatus: String
    ) {
        // Same network gate as the profile fetch: without a connection nothing is sent.
        if (!(mContext as DashboardActivity).isNetworkAvailable(mContext)) {
            InternetDialog(mContext).show()
        } else {
            (mContext as DashboardActivity).showProgress(mContext)
            // The fixed "android" first argument is followed by the fields in the same order as
            // this method's parameters.
            response = WebServiceResponse.getInstance().editUserProfile(
                "android",
                gender,
                age,
                country,
                membershipCode,
                email,
                countryCode,
                mobileNo,
                promoCode,
                userName,
                userBirthDate,
                spendAmount,
                maritalStatus,
                object : ServiceResponseListener {
                    // Progress is hidden before the result is checked, so it clears on success and
                    // on error alike.
                    override fun serviceResponse(resStatus: Int?, objectRes: Any?, errorMessage: String?) {
                        (mContext as DashboardActivity).hideProgress()
                        objectRes?.let {
                            val response = objectRes as AppResponse<UserModel>
                            if (response.DATA != null) {
                                // Prefs change only when the server returns DATA, so a failed save
                                // keeps the previously stored country code, name and membership
                                // number.
                                Prefs(mContext).currentCountryCode = tempCountryCode
                                Prefs(mContext).userName = userName
                                Prefs(mContext).membershipNum = membershipCode
                                // Stores the server's country code joined directly to the typed
                                // number. For example, "+968" and "XXXXXXXX" give "+968XXXXXXXX".
                                Prefs(mContext).mobileNumber =
                                    response.DATA?.vMobileCountryCode.toString() + mobileNo
                                // Without an expiry date in the reply, the membership listener is
                                // not called at all.
                                if (!TextUtils.isEmpty(response.DATA?.dExpiredDate)) {
                                    val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                                    val expiredDate = format.parse(response.DATA?.dExpiredDate)
                                    // If the current time is after the parsed expiry, the host is
                                    // told the membership has expired (true). Otherwise it gets
                                    // false.
                                    if (Date().after(expiredDate)) {
                                        membershipListener.changeMambership(true)
                                    } else {
                                        membershipListener.changeMambership(false)
                                    }
                                }
                                (mContext as DashboardActivity).showToast(mContext, "Profile Updated Successfully")
                            } else {
                                (mContext as DashboardActivity).showToast(mContext, errorMessage!!)
                            }
                        }
                    }
                })
        }
    }
}
