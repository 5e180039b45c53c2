package com.cytevan.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.cytevan.BaseActivity
import com.cytevan.R
import com.cytevan.dialog.ErrorDialog
import com.cytevan.dialog.InternetDialog
import com.cytevan.dialog.NationalityDialog
import com.cytevan.listener.ItemClickListener
import com.cytevan.listener.ServiceResponseListener
import com.cytevan.model.CountryModel
import com.cytevan.model.UserModel
import com.cytevan.network.AppResponse
import com.cytevan.network.WebServiceResponse
import com.cytevan.prefs.Prefs
import kotlinx.android.synthetic.main.activity_user_nationality.*
import retrofit2.Call

/**
 * Display the user country list to select the user country from a list
 */
class UserNationalityActivity : BaseActivity(), View.OnClickListener {

    private lateinit var mContext: Context

    private var isFromProfile = false

    /**
     * Kept so onDestroy can cancel a request that is still running when the screen closes.
     */
    private var response: Call<AppResponse<UserModel>>? = null

    /**
     * Method is used to initialize the application resources
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_nationality)

        //Initialize the context
        mContext = this@UserNationalityActivity

        init()
    }

    /**
     * Method is used to initialize all view and controls
     */
    private fun init() {
        if (intent.extras != null)
            // A missing extra leaves this false, which means the signup flow; true means the value
            // goes back to the caller and no api call is made here.
            isFromProfile = intent.extras!!.getBoolean("isFromProfile")

        tvNationality.setOnClickListener(this)
        tvSubmit.setOnClickListener(this)
        tvSkip.setOnClickListener(this)
    }

    /**
     * Method is used to get the click event and handle the click events
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvNationality -> {
                val itemClickListener = object : ItemClickListener {
                    override fun onItemClick(position: Int, obj: Any?) {
                        // The dialog hands back a CountryModel; its country name is trimmed and
                        // shown in the field, and that text is what Submit sends.
                        val model: CountryModel = obj as CountryModel
                        tvNationality.text = model.country?.trim()
                    }
                }
                NationalityDialog(mContext, itemClickListener).show()
            }
            R.id.tvSubmit -> {
                // If the field still shows the select_nationality placeholder, no country was
                // picked and Submit is ignored.
                if (tvNationality.text != mContext.resources.getString(R.string.select_nationality)) {
                    if (!isFromProfile)
                        validateUserNationality(tvNationality.text.toString())
                    else {
                        val intent = Intent().also {
                            // From the profile the chosen country is returned under "Nationality"
                            // with RESULT_OK.
                            it.putExtra("Nationality", tvNationality.text.toString())
                        }
                        setResult(RESULT_OK, intent)
                        onBackPressed()
                    }
                }
            }
            R.id.tvSkip -> {
                // In the signup flow, skipping and a successful submit both lead to
                // UserGenderActivity, and this screen finishes.
                if (!isFromProfile) {
                    startActivityWithAnim(
                        Intent(
                            mContext,
                            UserGenderActivity::class.java
                        ).putExtras(intent), false
                    )
                    finish()
                } else onBackPressed()
            }
        }
    }

    /**
     * Method is used to send the user nationality to the api
     * @param nationality: nationality
     * @throws RuntimeException
     */
    @Throws(RuntimeException::class)
    private fun validateUserNationality(nationality: String) {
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
                // A null object is treated as a failed request; only status 1 counts as success.
                if (objectRes != null) {
                    val appResponse: AppResponse<*> = objectRes as AppResponse<*>
                    when (appResponse.status) {
                        1 -> {
                            //Redirect to the user gender screen
                            startActivityWithAnim(
                                Intent(
                                    mContext,
                                    UserGenderActivity::class.java
                                ).putExtras(intent), false
                            )
                            finish()
                        }
                        else -> ErrorDialog(mContext, errorMessage!!, false).show()
                    }
                } else ErrorDialog(mContext, errorMessage!!, false).show()
            }
        }

        //Call the api method to update the user nationality
        response = WebServiceResponse.getInstance().updateUserNationality(
            Prefs(mContext).userId!!.toInt(),
            nationality,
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
