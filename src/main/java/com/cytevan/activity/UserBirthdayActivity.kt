/*
 * Collects a birth date through a picker, then either saves it to the server during onboarding or
 * hands it back to a calling screen. The three fields cannot be typed into. Tapping any of them
 * opens the picker, whose listener stores the chosen string in birthDate and splits it into the
 * fields. On submit, isFromProfile decides the path: from the profile, the date and an age go back
 * as the activity result, otherwise validateUserBirthDate sends them and moves on to the
 * nationality step. response keeps the pending request so onDestroy can cancel it.
 */
package com.cytevan.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import androidx.appcompat.widget.AppCompatTextView

import com.google.android.material.textfield.TextInputEditText
import com.cytevan.BaseActivity
import com.cytevan.R
import com.cytevan.dialog.ErrorDialog
import com.cytevan.dialog.InternetDialog
import com.cytevan.listener.ItemClickListener
import com.cytevan.listener.ServiceResponseListener
import com.cytevan.model.UserModel
import com.cytevan.network.AppResponse
import com.cytevan.network.WebServiceResponse
import com.cytevan.prefs.Prefs

import java.util.Calendar
import java.util.Locale

import retrofit2.Call

class UserBirthdayActivity : BaseActivity(), View.OnClickListener {

    private lateinit var mContext: Context
    /**
     * True when the extras say so, which switches both skip and submit to returning to the caller
     * instead of continuing onboarding.
     */
    private var isFromProfile = false
    private var response: Call<AppResponse<UserModel>>? = null
    private var birthDate = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_birthday)
        mContext = this
        init()
    }

    private fun init() {
        val extras = intent.extras
        if (extras != null)
            isFromProfile = extras.getBoolean("isFromProfile")
        // Removing the key listeners leaves the fields clickable but not editable, so their text
        // comes from the picker listener.
        findViewById<TextInputEditText>(R.id.edDate).keyListener = null
        findViewById<TextInputEditText>(R.id.edMonth).keyListener = null
        findViewById<TextInputEditText>(R.id.edYear).keyListener = null
        findViewById<AppCompatTextView>(R.id.tvSkip).setOnClickListener(this)
        findViewById<TextInputEditText>(R.id.edDate).setOnClickListener(this)
        findViewById<TextInputEditText>(R.id.edMonth).setOnClickListener(this)
        findViewById<TextInputEditText>(R.id.edYear).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvSubmit).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvSkip -> {
                // During onboarding, skip moves to the nationality step with the same extras and
                // without finishing this screen.
                if (!isFromProfile)
                    startActivityWithAnim(
                        Intent(
                            mContext,
                            UserNationalityActivity::class.java
                        ).putExtras(intent), false
                    )
                else
                    onBackPressed()
            }
            R.id.edDate, R.id.edMonth, R.id.edYear -> showDatePickerDialog(listener)
            R.id.tvSubmit -> {
                // Submit does nothing until all three fields are filled.
                if (!TextUtils.isEmpty(findViewById<TextInputEditText>(R.id.edDate).text.toString()) &&
                    !TextUtils.isEmpty(findViewById<TextInputEditText>(R.id.edMonth).text.toString()) &&
                    !TextUtils.isEmpty(findViewById<TextInputEditText>(R.id.edYear).text.toString())
                ) {
                    val currentYear =
                        Calendar.getInstance(Locale.getDefault()).get(Calendar.YEAR)
                    // The age is a difference of years only: a year field of 1990 with a current
                    // year of 2020 gives 30, whatever the month and day.
                    val userAge =
                        currentYear - findViewById<TextInputEditText>(R.id.edYear).text.toString()
                            .toInt()
                    if (!isFromProfile)
                        validateUserBirthDate(userAge, birthDate)
                    else {
                        val resultIntent = Intent()
                        resultIntent.putExtra("userBirthDate", birthDate)
                        resultIntent.putExtra("age", userAge)
                        setResult(RESULT_OK, resultIntent)
                        onBackPressed()
                    }
                }
            }
        }
    }

    private fun validateUserBirthDate(userAge: Int, userBirthDate: String) {
        if (!isNetworkAvailable(mContext)) {
            InternetDialog(mContext).show()
            return
        }
        showProgress(mContext)
        // The stored user id must be present and parse as an Int.
        response = WebServiceResponse.getInstance().updateUserBirthDate(
            Prefs(mContext).userId!!.toInt(),
            userBirthDate,
            userAge,
            object : ServiceResponseListener {
                override fun serviceResponse(resStatus: Int?, objectRes: Any?, errorMessage: String?) {
                    hideProgress()
                    if (objectRes != null) {
                        val response = objectRes as AppResponse<*>
                        // Only status 1 counts as success, and on that path the nationality step
                        // opens and this screen finishes. Any other status, or a null objectRes,
                        // shows errorMessage, which must then be non-null.
                        if (response.status != null && response.status == 1) {
                            startActivityWithAnim(
                                Intent(
                                    mContext,
                                    UserNationalityActivity::class.java
                                ).putExtras(intent), false
                            )
                            finish()
                        } else
                            ErrorDialog(mContext, errorMessage!!, false).show()
                    } else
                        ErrorDialog(mContext, errorMessage!!, false).show()
                }
            })
    }

    /**
     * The picked string is split on "-" and read as year, month and day in that order, so it needs
     * at least three parts.
     */
    private val listener: ItemClickListener = object : ItemClickListener {
        override fun onItemClick(position: Int, obj: Any?) {
            birthDate = obj as String
            val date = birthDate.split("-")
            findViewById<TextInputEditText>(R.id.edYear).setText(date[0])
            findViewById<TextInputEditText>(R.id.edMonth).setText(date[1])
            findViewById<TextInputEditText>(R.id.edDate).setText(date[2])
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the request still held in response when the screen is destroyed.
        response?.cancel()
    }
}
