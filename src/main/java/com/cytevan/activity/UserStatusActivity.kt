/*
 * Lets the user pick one of three relationship statuses and either saves it on the server or hands
 * it back to the calling screen. The "isFromProfile" extra picks the path: when false, submitting
 * sends the status through WebServiceResponse and, on success, moves on to UserSpendActivity, and
 * skipping goes straight there. When true, submitting returns the status as the activity result
 * and skipping just goes back. The chosen status lives in `userStatus` between clicks, and the
 * pending request is kept so it can be cancelled when the activity is destroyed.
 */
package com.cytevan.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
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
import retrofit2.Call

class UserStatusActivity : BaseActivity(), View.OnClickListener {
    /**
     * Holds the in-flight status update so onDestroy can cancel it.
     */
    private var response: Call<AppResponse<UserModel>>? = null
    private lateinit var mContext: Context
    private var isFromProfile = false
    /**
     * An empty string means nothing has been chosen yet, and Submit does nothing until one of the
     * three images is tapped.
     */
    private var userStatus = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_status)
        mContext = this
        init()
    }

    private fun init() {

        val bundle = intent.extras
        if (bundle != null) {
            // getBoolean returns false when the key is absent, so a launch without this extra
            // follows the onboarding path.
            isFromProfile = bundle.getBoolean("isFromProfile")
        }

        findViewById<AppCompatImageView>(R.id.ivSingle).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.ivMarried).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.ivFamily).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvSkip).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvSubmit).setOnClickListener(this)

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivSingle -> {
                setSelection(findViewById<AppCompatImageView>(R.id.ivSingle))
                userStatus = "Single"
            }
            R.id.ivMarried -> {
                setSelection(findViewById<AppCompatImageView>(R.id.ivMarried))
                userStatus = "Married"
            }
            R.id.ivFamily -> {
                setSelection(findViewById<AppCompatImageView>(R.id.ivFamily))
                userStatus = "Family"
            }
            // Submit with no selection falls through silently, with no message shown.
            R.id.tvSubmit -> if (userStatus != "") {
                if (!isFromProfile) {

                    validateUserStatus(userStatus)

                } else {
                    // Profile path: the caller receives the chosen status under the "UserStatus"
                    // extra with RESULT_OK, and no server call is made here.
                    val intent = Intent()
                    intent.putExtra("UserStatus", userStatus)
                    setResult(Activity.RESULT_OK, intent)
                    onBackPressed()
                }

            }

            R.id.tvSkip -> if (!isFromProfile) {
                // Copies every incoming extra onto the next screen so data from earlier steps
                // carries forward.
                var intent = Intent(mContext, UserSpendActivity::class.java).putExtras(getIntent())
                startActivityWithAnim(intent, false)
                finish()
            } else {
                onBackPressed()
            }

        }
    }

    /**
     * Clears all three images before marking the tapped one, so exactly one shows as selected at
     * any time.
     */
    private fun setSelection(imageView: AppCompatImageView) {
        findViewById<AppCompatImageView>(R.id.ivSingle).isSelected = false
        findViewById<AppCompatImageView>(R.id.ivMarried).isSelected = false
        findViewById<AppCompatImageView>(R.id.ivFamily).isSelected = false
        imageView.isSelected = true

    }


    private fun validateUserStatus(userStatus: String) {
        if (!isNetworkAvailable(mContext)) {
            InternetDialog(mContext).show()
        } else {
            showProgress(mContext)
            // The stored user id is a string converted with toInt; a missing or non-numeric id
            // throws here before any request is sent.
            response = WebServiceResponse.getInstance().updateUserStatus(Prefs(mContext).userId!!.toInt(),
                userStatus, object : ServiceResponseListener {
                    override fun serviceResponse(
                        resStatus: Int?,
                        objectRes: Any?,
                        errorMessage: String?
                    ) {
                        hideProgress()
                        if (objectRes != null) {
                            val response = objectRes as AppResponse<*>
                            // Status 1 means success; any other status, or a null result object,
                            // shows the server's message in an ErrorDialog.
                            if (response.status == 1) {
                                // Here `intent` is the activity's own launch intent, so its extras
                                // are passed on just as Skip does.
                                startActivityWithAnim(Intent(mContext,UserSpendActivity::class.java).putExtras(intent),false)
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
    }

    override fun onDestroy() {
        super.onDestroy()
        response?.cancel()
    }


}
