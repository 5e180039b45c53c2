package com.cytevan.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.cytevan.BaseActivity
import com.cytevan.R
import com.cytevan.dialog.ErrorDialog
import com.cytevan.dialog.InternetDialog
import com.cytevan.listener.ServiceResponseListener
import com.cytevan.model.UserModel
import com.cytevan.network.AppResponse
import com.cytevan.network.WebServiceResponse
import com.cytevan.prefs.Prefs
import kotlinx.android.synthetic.main.activity_user_gender.*
import retrofit2.Call

/**
 * Lets the user select a gender
 */
class UserGenderActivity : BaseActivity(), View.OnClickListener {

    private lateinit var mContext: Context

    private var isFromProfile = false
    /**
     * Empty means no gender has been picked yet, so Submit does nothing until Male or Female is
     * tapped.
     */
    private var gender: String = ""

    /**
     * Kept so onDestroy can cancel a request that is still running when the screen closes.
     */
    private var response: Call<AppResponse<UserModel>>? = null

    /**
     * Method is used to initialize the application resources
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_gender)

        //Initialize the context
        mContext = this@UserGenderActivity

        init()
    }

    /**
     * Method is used to initialize all view and controls
     */
    private fun init() {
        if (intent.extras != null)
            // A missing extra leaves this false, which means the signup flow; true means the
            // choice goes back to the caller and no api call is made here.
            isFromProfile = intent.extras!!.getBoolean("isFromProfile")

        ivMale.setOnClickListener(this)
        ivFemale.setOnClickListener(this)
        tvSkip.setOnClickListener(this)
        tvSubmit.setOnClickListener(this)
    }

    /**
     * Method is used to get the click event and handle the click events
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvSkip -> {
                // In the signup flow, skipping moves on to UserStatusActivity and finishes this
                // screen so Back does not return here; from the profile it only closes.
                if (!isFromProfile) {
                    startActivityWithAnim(
                        Intent(
                            mContext,
                            UserStatusActivity::class.java
                        ).putExtras(intent), false
                    )
                    finish()
                } else onBackPressed()
            }
            R.id.ivMale -> {
                setSelectionGender(ivMale)
                gender = "Male"
            }
            R.id.ivFemale -> {
                setSelectionGender(ivFemale)
                gender = "Female"
            }
            R.id.tvSubmit -> {
                if (gender != "") {
                    if (!isFromProfile) {
                        validateUserGender(gender)
                    } else {
                        // From the profile the choice is returned under "UserGender" with
                        // RESULT_OK.
                        val intent = Intent().also {
                            it.putExtra("UserGender", gender)
                        }
                        setResult(RESULT_OK, intent)
                        onBackPressed()
                    }
                }
            }
        }
    }

    /**
     * Change the selection gender
     * @param imageView: view
     */
    private fun setSelectionGender(imageView: AppCompatImageView) {
        // Both are cleared first so only one icon is ever shown as selected.
        ivMale.isSelected = false
        ivFemale.isSelected = false
        imageView.isSelected = true
    }

    /**
     * Method is used to send the user gender to the api
     * @param gender: gender
     * @throws RuntimeException
     */
    @Throws(RuntimeException::class)
    private fun validateUserGender(gender: String) {
        // Returns before showProgress, so no progress is shown when no request is sent.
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
                // A null object is treated as a failed request; only status 1 counts as success
                // and moves on to UserStatusActivity.
                if (objectRes != null) {
                    val appResponse: AppResponse<*> = objectRes as AppResponse<*>
                    when (appResponse.status) {
                        1 -> {
                            //Redirect to the user status screen
                            startActivityWithAnim(
                                Intent(
                                    mContext,
                                    UserStatusActivity::class.java
                                ).putExtras(intent), false
                            )
                            finish()
                        }
                        else -> ErrorDialog(mContext, errorMessage!!, false).show()
                    }
                } else ErrorDialog(mContext, errorMessage!!, false).show()
            }
        }

        //Call the api method to update the user gender
        response = WebServiceResponse.getInstance().updateUserGender(
            Prefs(mContext).userId!!.toInt(),
            gender,
            serviceResponse
        )
    }

    /**
     * Methos is called when the activity is completely destroyed from the android stack
     */
    override fun onDestroy() {
        super.onDestroy()

        //Cancel the webservice request
        response?.cancel()
    }
}
