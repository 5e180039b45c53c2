/*
 * Shows one offer's outlets in a vertical list and its menu images in a looping pager, using the
 * OfferDetailModel passed in the "Offers" argument. onCreateView stores that argument, and
 * onViewCreated builds the outlet list before the pager. If GPS or network location is on, each
 * outlet of the first OfferInfo entry gets a distance from the location stored in Prefs, the list
 * is sorted nearest first, and the nearest outlet becomes the activity's outletId. Otherwise the
 * outlets are sorted by area name. Row buttons open Google Maps or start a phone call, and both
 * find their outlet from the row view's tag, used as a position.
 */
package com.cytevan.fragment

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.footyaddicts.listeners.RuntimePermissionStatus
import com.cytevan.R
import com.cytevan.activity.OfferDetailsActivity
import com.cytevan.adapter.FindUsAdapter
import com.cytevan.adapter.MenuAdapter
import com.cytevan.model.OfferDetailModel
import com.cytevan.prefs.Prefs
import com.cytevan.utils.DepthTransformation
import com.cytevan.utils.LoopingViewPager

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class MenuFragment : Fragment() {

    private lateinit var mContext: Context
    private lateinit var mAdapter: FindUsAdapter
    private var offerDetail: OfferDetailModel? = null


    /**
     * Starts as true and is recomputed only when outlets exist; the adapter and the directions
     * listener both read it.
     */
    private var isLocationEnable: Boolean = true

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_menu, container, false)
        mContext = requireContext()

        offerDetail = arguments?.getSerializable("Offers") as OfferDetailModel

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This must run here and not in onCreateView, because setAdapter uses requireView.
        setAdapter()

        val mImageArray = offerDetail?.HeaderInfo?.menu_images_list!!
        val menuAdapter = MenuAdapter(mContext, mImageArray)
        requireView().findViewById<LoopingViewPager>(R.id.imagePager).adapter = menuAdapter
        requireView().findViewById<LoopingViewPager>(R.id.imagePager).pauseAutoScroll()
        requireView().findViewById<LoopingViewPager>(R.id.imagePager).setPageTransformer(true, DepthTransformation())
        requireView().findViewById<LoopingViewPager>(R.id.imagePager).setScrollDurationFactor(3.0)
    }

    private fun setAdapter() {
        val layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.findRecyclerView).layoutManager = layoutManager

        // Only the first OfferInfo entry's outlets are listed; if there are none, no adapter is
        // attached.
        if (offerDetail?.OfferInfo != null && offerDetail!!.OfferInfo!!.size > 0) {

            if (!offerDetail?.OfferInfo!![0].Outlet_List.isNullOrEmpty()) {

                val mLocationManager =
                    context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager

                // Either provider enabled counts as location on
                try {
                    // isProviderEnabled can throw; a failed check leaves the earlier value in
                    // place.
                    isLocationEnable = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                } catch (ex: Exception) {
                }

                try {
                    isLocationEnable = isLocationEnable || mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                } catch (ex: Exception) {
                }

                // With location off, distances can't be computed, so outlets are ordered
                // alphabetically by area name.
                if (!isLocationEnable) {
                    offerDetail?.OfferInfo!![0].Outlet_List?.sortWith(Comparator { first, second ->
                        first.vAreaName!!.compareTo(second.vAreaName!!)
                    })
                } else {

                    // Each outlet's distance is measured in kilometres from its own coordinates to
                    // the latitude and longitude last stored in Prefs.
                    for (i in 0 until offerDetail?.OfferInfo!![0].Outlet_List!!.size) {

                        val outlet = offerDetail?.OfferInfo!![0].Outlet_List!![i]
                        outlet.nearByDistance = distance(
                            outlet.vOutletLatitude.toDouble(), outlet.vOutletLongitude.toDouble(),
                            Prefs(mContext).latitude!!.toDouble(), Prefs(mContext).longitude!!.toDouble()
                        )
                    }

                    // Ascending distance puts the nearest outlet at index 0, and its ID becomes
                    // the activity's selected outletId.
                    offerDetail?.OfferInfo!![0].Outlet_List?.sortWith(compareBy { it.nearByDistance })

                    (activity as OfferDetailsActivity).outletId =
                        offerDetail?.OfferInfo!![0].Outlet_List!![0].iOutletID!!.toInt()

                }

                // In the location-off branch, the outletId passed here is whatever value the
                // activity already held.
                mAdapter = FindUsAdapter(
                    mContext,
                    offerDetail?.OfferInfo!![0].Outlet_List!!,
                    (activity as OfferDetailsActivity).outletId,
                    callClickListener,
                    directionClickListener,
                    isLocationEnable
                )
                requireView().findViewById<RecyclerView>(R.id.findRecyclerView).adapter = mAdapter
            }
        }
    }

    private val directionClickListener = View.OnClickListener { v ->
        if (isLocationEnable) {
            // The row's tag must hold its adapter position as an Int.
            val pos = v.tag as Int
            val mModel = mAdapter.getItem(pos)

            // The query uses the outlet's coordinates, e.g. latitude 12.97 and longitude 77.59
            // give geo:0,0?q=12.97,77.59.
            val gmmIntentUri =
                Uri.parse("geo:0,0?q=" + mModel.vOutletLatitude.toDouble() + ","
                        + mModel.vOutletLongitude.toDouble())
            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            // The intent targets Google Maps only; if no app resolves it, the tap does nothing.
            mapIntent.setPackage("com.google.android.apps.maps")
            if (mapIntent.resolveActivity(context!!.packageManager) != null) {
                startActivity(mapIntent)
            }
        } else {
            (mContext as OfferDetailsActivity).showToast(mContext, "Please enable your Location first")
        }
    }

    /**
     * A call needs CALL_PHONE, so the number goes through the activity's permission check first.
     */
    private val callClickListener = View.OnClickListener { v ->
        val pos = v.tag as Int
        checkPermission(mAdapter.getItem(pos).tPhoneNo!!)
    }

    /**
     * Haversine formula: a is the squared half-chord, c is the angular distance in radians, and
     * multiplying by 6371000 gives meters. Example: two points 1° of latitude apart give c ≈
     * 0.01745, about 111195 m, returned as ≈ 111.2 km.
     */
    private fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val R = 6371000 // Radius of the earth in meters
        val latDistance = Math.toRadians(lat2 - lat1)
        val lonDistance = Math.toRadians(lon2 - lon1)
        val a = (sin(latDistance / 2) * sin(latDistance / 2)
                + (cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2))
                * sin(lonDistance / 2) * sin(lonDistance / 2)))
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        // The Float conversion keeps only about seven significant digits before the kilometre
        // result is widened back to Double.
        val distance = (R * c).toFloat()
        return (distance / 1000).toDouble() // convert to kilometers
    }

    private fun checkPermission(phoneNum: String) {
        (activity as OfferDetailsActivity).checkPermission(mContext, object : RuntimePermissionStatus {
            // Runs only once the permission is granted; ACTION_CALL starts the call directly
            // instead of opening the dialer.
            override fun permissionAccept() {
                val intent = Intent(Intent.ACTION_CALL)
                intent.data = Uri.parse("tel:$phoneNum")
                mContext.startActivity(intent)
            }

            // A denied or declined permission is ignored, so the tap has no visible effect.
            override fun permissionDenied() {

            }

            override fun permissionDecline() {

            }

        }, Manifest.permission.CALL_PHONE)
    }
}
