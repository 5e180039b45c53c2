/*
 * Shows the user's favourite offers in a two-column grid and lets the user remove an offer from
 * favourites. When the view is created, the hosting DashboardActivity is asked for location
 * permission. Depending on the answer and on whether location is on, the list is fetched either
 * for the device's last known coordinates or for fixed default ones. getFavouriteList and
 * addToFavourite each start a web call, and its callback changes offerList, which the
 * FavouriteAdapter shares, and then the visible views. mContext must be set in onCreateView before
 * anything else runs, because init and the callbacks cast it to DashboardActivity.
 */
package com.cytevan.fragment

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import com.footyaddicts.listeners.RuntimePermissionStatus
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnSuccessListener
import com.cytevan.R
import com.cytevan.activity.DashboardActivity
import com.cytevan.adapter.FavouriteAdapter
import com.cytevan.listener.LocationEnableListener
import com.cytevan.listener.ServiceResponseListener
import com.cytevan.model.OfferModel
import com.cytevan.network.AppResponse
import com.cytevan.network.WebServiceResponse
import com.cytevan.prefs.Prefs
import java.util.ArrayList
import kotlinx.android.synthetic.main.fragment_my_favourite.*
import retrofit2.Call

class MyFavouritesFragment : Fragment() {

    /**
     * Set in onCreateView from the hosting activity, so reading it earlier throws. Because it is
     * cast to DashboardActivity, the fragment works only inside that activity.
     */
    lateinit var mContext: Context
    /**
     * True from the moment a removal request starts until its callback has run. favouriteListener
     * ignores taps while it is set.
     */
    private var isServiceRunning = false
    /**
     * Handle of the list request, kept so onDestroy can cancel it.
     */
    private var offerRes: Call<AppResponse<ArrayList<OfferModel>>>? = null
    private var favResponse: Call<AppResponse<Int>>? = null

    /**
     * The adapter gets this same list instance, so the list is changed in place with clear, addAll
     * and removeAt. If the field were reassigned, the adapter would keep showing the old list.
     */
    private var offerList: ArrayList<OfferModel> = arrayListOf()
    private lateinit var offerAdapter: FavouriteAdapter
    private var offerModel: OfferModel? = null

    /**
     * Position of the row whose removal request is in flight.
     */
    private var favouritePos = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view: View = inflater.inflate(R.layout.fragment_my_favourite, container, false)
        // Set here, before onViewCreated runs init, so init and the listeners can use it.
        mContext = activity as DashboardActivity

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        init()
    }

    private fun init() {


        tvUserSaved.text = "Hello ${Prefs(mContext).userName} \n" +
                "All your favourite deals have been listed below for quick access." +
                ""
        val gridLayoutManager = GridLayoutManager(mContext, 2)
        offersRecycler.layoutManager = gridLayoutManager
        // favouriteListener is a property set when the fragment is constructed, so it is already
        // non-null when init passes it here.
        offerAdapter = FavouriteAdapter(mContext, offerList, favouriteListener)
        offersRecycler.adapter = offerAdapter
        offersRecycler.isNestedScrollingEnabled = false
        // Starts the permission and location chain, which always ends in a call to
        // getFavouriteList.
        checkUserCurrentLocation()

        (mContext as DashboardActivity).toolbar.logo =
            ColorDrawable(resources.getColor(android.R.color.transparent))

    }

    // Without location permission the list is loaded for fixed default coordinates
    private fun checkUserCurrentLocation() {
        (mContext as DashboardActivity).checkPermission(mContext,
            object : RuntimePermissionStatus {
                // When permission is granted, locationListener is registered with the activity
                // before the GPS check, so the result of checkGps reaches enableLocation.
                override fun permissionAccept() {

                    (mContext as DashboardActivity).locationEnableListener(locationListener)
                    (mContext as DashboardActivity).checkGps()
                }

                override fun permissionDenied() {

                    // Denied and declined both fall back to the same default coordinates.
                    getFavouriteList("25.2048", "55.2708")

                }

                override fun permissionDecline() {
                    getFavouriteList("25.2048", "55.2708")

                }

            }

            , Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION

        )
    }

    /**
     * View states follow a fixed order. showProgressBar hides every result view. The callback then
     * hides everything with hideProgressBar and reveals either the grid (status 1) or the
     * no-outlet view. If objectRes is null, every view stays hidden.
     */
    fun getFavouriteList(latitude: String, longitude: String) {
        // The location or permission answer can come after the user left the screen.
        if (view == null) return

        // When offline, only the no-internet view is shown and no request is made.
        if (!(mContext as DashboardActivity).isNetworkAvailable(mContext)) {
            hideProgressBar()
            llNoInternet.visibility = View.VISIBLE
            return
        }

        showProgressBar()
        offerRes = WebServiceResponse.getInstance().getFavouriteList(
            latitude, longitude,
            object : ServiceResponseListener {
                override fun serviceResponse(resStatus: Int?, objectRes: Any?, errorMessage: String?) {

                    // The response can arrive after the fragment is detached. Touching the
                    // synthetic views then would fail, so the callback stops here.
                    if (!isAdded) return
                    hideProgressBar()



                    offerAdapter.hideProgressBar()
                    if (objectRes != null) {
                        val appResponse =
                            objectRes as AppResponse<ArrayList<OfferModel>>
                        if (appResponse.status == 1) {
                            cardFav.visibility = View.VISIBLE
                            offersRecycler.visibility = View.VISIBLE
                            // The list is cleared before the new data is added, so loading again
                            // replaces the rows instead of duplicating them.
                            offerList.clear()
                            offerList.addAll(appResponse.DATA!!)
                            offerAdapter.notifyDataSetChanged()

                        } else {
                            llNoOutlet.visibility = View.VISIBLE
                        }
                    }
                }
            })

    }

    /**
     * DashboardActivity calls this after checkGps. When location is on and fine permission is
     * held, the last known location is read. A non-null fix is saved to Prefs and used for the
     * request, and a null fix falls back to the default coordinates. When location is off, the
     * defaults are used as well.
     */
    private val locationListener = object : LocationEnableListener {
        override fun enableLocation(isLocationEnable: Boolean, isDeclinePermission: Boolean) {

            if (isLocationEnable) {
                if (ContextCompat.checkSelfPermission(
                        mContext,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    val fusedLocationProviderClient =
                        LocationServices.getFusedLocationProviderClient(mContext)
                    fusedLocationProviderClient.lastLocation
                        .addOnSuccessListener(object : OnSuccessListener<Location?> {
                            override fun onSuccess(location: Location?) {
                                if (location != null) {
                                    // Coordinates are stored as strings, the same form the request
                                    // takes.
                                    Prefs(mContext).latitude =
                                        location.latitude.toString()
                                    Prefs(mContext).longitude =
                                        location.longitude.toString()
                                    getFavouriteList(
                                        location.latitude.toString(),
                                        location.longitude.toString()
                                    )

                                } else {


                                    getFavouriteList("25.2048", "55.2708")

                                }
                            }
                        })
                }

            } else {

                getFavouriteList("25.2048", "55.2708")

            }
        }
    }

    /**
     * Called before a request so that only the spinner is visible.
     */
    private fun showProgressBar() {
        llProgress.visibility = View.VISIBLE
        llNoInternet.visibility = View.GONE
        llNoOutlet.visibility = View.GONE
        cardFav.visibility = View.GONE
        offersRecycler.visibility = View.GONE
    }

    /**
     * Hides the spinner and every state view. The caller then makes visible the one view that
     * applies.
     */
    private fun hideProgressBar() {
        llProgress.visibility = View.GONE
        llNoInternet.visibility = View.GONE
        llNoOutlet.visibility = View.GONE
        cardFav.visibility = View.GONE
        offersRecycler.visibility = View.GONE
    }


    private val favouriteListener = object : View.OnClickListener {
        override fun onClick(favView: View?) {
            // The adapter stores the row position as an Int tag on the clicked view. It is kept in
            // favouritePos so the response callback removes the same row; while a removal is
            // pending, further taps are ignored so that the position stays that row's.
            if (isServiceRunning) return
            favouritePos = favView!!.tag as Int
            offerModel = offerAdapter.getItem(favouritePos)
            // A request is sent only for rows whose isFavouriteOffer is 1, with favourite 0, which
            // removes the offer. Taps on any other row do nothing.
            if (offerModel?.isFavouriteOffer == 1) {
                addToFavourite(
                    offerModel?.iDealID,
                    offerModel?.iBrandID,
                    offerModel?.iOutletID,
                    0
                )
            }
        }
    }

    /**
     * Sends the favourite flag for a deal, brand and outlet. On status 1 the server message is
     * shown and the row at favouritePos is removed. isServiceRunning is cleared after the callback
     * whatever the result.
     */
    private fun addToFavourite(
        dealId: String?,
        merchantId: String?,
        outletId: String?,
        favourite: Int
    ) {
        if (!(mContext as DashboardActivity).isNetworkAvailable(mContext)) {
            (mContext as DashboardActivity).showToast(
                mContext,
                mContext.getString(R.string.check_internet)
            )
            return
        }
        // Set only after the offline check, so a tap while offline does not block later taps.
        isServiceRunning = true
        favResponse = WebServiceResponse.getInstance().addToFavourite(
            dealId, merchantId, outletId, favourite,
            object : ServiceResponseListener {
                override fun serviceResponse(resStatus: Int?, objectRes: Any?, errorMessage: String?) {

                    if (objectRes != null) {
                        val response = objectRes as AppResponse<Int>

                        if (response.status == 1) {
                            (mContext as DashboardActivity).showToast(mContext, errorMessage!!)
                            // Example: tapping the third card sets favouritePos to 2. On success,
                            // index 2 is dropped from offerList and the grid is redrawn.
                            offerList.removeAt(favouritePos)
                            offerAdapter.notifyDataSetChanged()
                        }
                    }
                    isServiceRunning = false
                }
            })
    }

    /**
     * Cancels a list request that is still in flight, so its callback does not run for this
     * fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (offerRes != null) {
            offerRes?.cancel()
        }
    }

}
