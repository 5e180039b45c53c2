/*
 * Lets the user recommend an outlet by entering a name and picking a location. Tapping the
 * location field opens a Places autocomplete overlay, and its result comes back through
 * onActivityResult, which stores the coordinates and fills the field with the address. Tapping
 * proceed checks that both fields are filled, then sends the name, the stored coordinates and the
 * location text to the web service, with a progress indicator shown until the callback runs. The
 * host activity must be a DashboardActivity, because every method casts the context to it.
 */
package com.cytevan.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.google.android.material.textfield.TextInputEditText
import com.cytevan.R
import com.cytevan.activity.DashboardActivity
import com.cytevan.dialog.InternetDialog
import com.cytevan.listener.ServiceResponseListener
import com.cytevan.network.AppResponse
import com.cytevan.network.WebServiceResponse

import retrofit2.Call

class RecommendOutletFragment : Fragment() {

    /**
     * Assigned in onCreateView, so no other method here may run before it.
     */
    private lateinit var mContext: Context

    /**
     * onActivityResult matches this code to recognise the autocomplete result.
     */
    private val AUTOCOMPLETE_REQUEST_CODE = 1

    /**
     * Stored as text and empty until a place is picked; recommendOutlet sends whatever they hold
     * at that moment.
     */
    private var latitude = ""
    private var longitude = ""
    private var locationName = ""
    private var response: Call<AppResponse<String>>? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_recommend_outlet, container, false)
        // Throws ClassCastException under any other activity, and the later casts rely on this one
        // succeeding.
        mContext = activity as DashboardActivity
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Places must be initialized before showPlacePicker builds an autocomplete intent.
        Places.initialize(mContext, "YOUR_PLACES_API_KEY")
        (mContext as DashboardActivity).toolbar!!.logo = ColorDrawable(resources.getColor(android.R.color.transparent))
        // Runs after the view exists, since init looks up views through requireView.
        init()
    }

    private fun init() {
        requireView().findViewById<TextInputEditText>(R.id.edLocation).setOnClickListener { showPlacePicker() }
        requireView().findViewById<TextView>(R.id.tvProceed).setOnClickListener {
            when {
                // The name is checked before the location, so only the first empty field is
                // reported, and trimming makes whitespace-only input count as empty.
                TextUtils.isEmpty(requireView().findViewById<TextInputEditText>(R.id.edOutletName).text.toString().trim()) -> (mContext as DashboardActivity).showToast(mContext, "Please enter outlet name")
                TextUtils.isEmpty(requireView().findViewById<TextInputEditText>(R.id.edLocation).text.toString().trim()) -> (mContext as DashboardActivity).showToast(mContext, "Please enter outlet location")
                else -> {
                    // The untrimmed text is sent, even though the checks used trimmed text.
                    recommendOutlet(requireView().findViewById<TextInputEditText>(R.id.edOutletName).text.toString(), latitude, longitude, requireView().findViewById<TextInputEditText>(R.id.edLocation).text.toString())
                }
            }
        }
    }

    private fun showPlacePicker() {
        // LAT_LNG supplies the coordinates and ADDRESS supplies the text that onActivityResult
        // reads.
        val fields = listOf(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG)
        val intent = Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, fields)
            .build(mContext)
        startActivityForResult(intent, AUTOCOMPLETE_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            AUTOCOMPLETE_REQUEST_CODE -> {
                // A cancelled or failed pick leaves the earlier coordinates and field text
                // unchanged.
                if (resultCode == Activity.RESULT_OK) {
                    val place = Autocomplete.getPlaceFromIntent(data!!)
                    // The coordinates are stored as decimal text, so a latitude of 12.5 becomes
                    // "12.5".
                    latitude = place.latLng?.latitude.toString() + ""
                    longitude = place.latLng?.longitude.toString() + ""
                    requireView().findViewById<TextInputEditText>(R.id.edLocation).setText(place?.address.toString())
                }
            }
        }
    }

    private fun recommendOutlet(outletName: String, lat: String, lng: String, location: String) {
        // Without a network connection, a dialog is shown and no request or progress indicator is
        // started.
        if (!(mContext as DashboardActivity).isNetworkAvailable(mContext)) {
            InternetDialog(mContext).show()
            return
        }
        (mContext as DashboardActivity).showProgress(mContext)
        // The listener runs later, so hideProgress comes first to clear the indicator on every
        // outcome.
        response = WebServiceResponse.getInstance().recommendOutlet(outletName,lat, lng, location, object : ServiceResponseListener {
            override fun serviceResponse(resStatus: Int?, objectRes: Any?, errorMessage: String?) {
                (mContext as DashboardActivity).hideProgress()
                // After the user left the screen, going back would act on another one. The call
                // can't be cancelled: recommendOutlet does not return it.
                if (view == null) return
                // When there is no response object, only the progress indicator is hidden.
                if (objectRes != null) {
                    val response = objectRes as AppResponse<*>
                    // A status of 1 shows the server message and pops this screen; any other
                    // status shows the message and keeps the form open.
                    if (response.status != null && response.status == 1) {
                        (mContext as DashboardActivity).showToast(mContext, response.MESSAGE!!)
                        (mContext as DashboardActivity).onBackPressed()
                    } else {
                        (mContext as DashboardActivity).showToast(mContext, response.MESSAGE!!)
                    }
                }
            }
        })
    }


}
