/*
 * Shows an offer's outlets both as a list and as pins on a map. onCreateView reads the offer from
 * the fragment arguments and, when fine location permission is granted, saves the device's last
 * known coordinates to Prefs. onViewCreated then sorts the first OfferInfo's Outlet_List and binds
 * it to the list. After that it pins the same, already sorted outlets on the map. The
 * isLocationEnable flag is shared by the sorting step, the adapter and the directions button.
 */
package com.cytevan.fragment

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.footyaddicts.listeners.RuntimePermissionStatus
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.cytevan.R
import com.cytevan.activity.OfferDetailsActivity
import com.cytevan.adapter.FindUsAdapter
import com.cytevan.model.OfferDetailModel
import com.cytevan.prefs.Prefs

import kotlinx.android.synthetic.main.fragment_offers_info.*

class OffersFindUsFragment : Fragment() {

    private lateinit var mContext: Context
    private lateinit var mAdapter: FindUsAdapter
    private var offerDetail: OfferDetailModel? = null
    // Set to false when location permission is missing, then recomputed from provider status in
    // setAdapter. It decides both the sort order and whether the directions button works.
    private var isLocationEnable: Boolean = true
    private lateinit var mMap: GoogleMap
    private lateinit var mapFragment: SupportMapFragment

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView: View = inflater.inflate(R.layout.fragment_offers_info, container, false)

        mContext = activity as OfferDetailsActivity

        // Expects the hosting OfferDetailsActivity to pass the offer serialized under the key
        // "Offers".
        offerDetail = arguments?.getSerializable("Offers") as OfferDetailModel

        checkLocation()

        return rootView
    }

    // Asks the fused provider for its last known location only when fine location is granted. On
    // success it stores the coordinates as strings in Prefs. A null location leaves any previously
    // stored values untouched.
    private fun checkLocation() {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            val fusedLocationClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(mContext)
            fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
                isLocationEnable = true
                if (location != null) {
                    Prefs(mContext).latitude = location.latitude.toString()
                    Prefs(mContext).longitude = location.longitude.toString()
                }
            }
        } else {
            isLocationEnable = false
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setAdapter()

        googleMapSetup()
    }

    private fun setAdapter() {
        val manager = LinearLayoutManager(mContext, RecyclerView.VERTICAL, false)
        findRecyclerView.layoutManager = manager
        // Only the first OfferInfo's outlets are used, and nothing is bound unless that outlet
        // list has at least one entry.
        if (offerDetail?.OfferInfo != null && offerDetail?.OfferInfo!!.size > 0) {
            if (!offerDetail?.OfferInfo?.get(0)?.Outlet_List.isNullOrEmpty()) {
                val lm = context?.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
                try {
                    // The provider checks replace any earlier value: GPS first, then ORed with the
                    // network provider. If a check throws, the flag keeps its previous value.
                    isLocationEnable = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                } catch (ex: Exception) {
                }
                try {
                    isLocationEnable = isLocationEnable || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                } catch (ex: Exception) {
                }

                // With no location provider, outlets are ordered alphabetically by vAreaName and
                // no nearest outlet is chosen.
                if (!isLocationEnable) {
                    offerDetail?.OfferInfo?.get(0)?.Outlet_List?.sortWith(Comparator { o1, o2 ->
                        (o1.vAreaName!!.compareTo(o2.vAreaName!!))
                    })

                } else {
                    // Each outlet's nearByDistance is set in kilometres from the coordinates last
                    // saved in Prefs, using distance() below.
                    offerDetail?.OfferInfo?.get(0)?.Outlet_List?.forEach { outletModel ->
                        outletModel.nearByDistance = distance(outletModel.vOutletLatitude.toDouble(),
                                outletModel.vOutletLongitude.toDouble(), Prefs(mContext).latitude?.toDouble()!!, Prefs(mContext).longitude?.toDouble()!!)
                    }
                    // Ascending sort puts the nearest outlet first. Its iOutletID is stored on the
                    // activity, and that value is passed to the adapter.
                    offerDetail?.OfferInfo?.get(0)?.Outlet_List?.sortWith(Comparator { o1, o2 ->
                        (o1.nearByDistance.compareTo(o2.nearByDistance))
                    })
                    (activity as OfferDetailsActivity).outletId =  offerDetail?.OfferInfo?.get(0)?.Outlet_List?.get(0)?.iOutletID!!.toInt()

                }
                mAdapter = FindUsAdapter(mContext, offerDetail?.OfferInfo?.get(0)?.Outlet_List!!,(activity as OfferDetailsActivity).outletId, callClickListener, directionClickListener, isLocationEnable)
                findRecyclerView.adapter = mAdapter
            }
        }
    }

    // The clicked view's tag is read as an Int position into the adapter, and that outlet's phone
    // number is dialled after a permission check.
    private val callClickListener = View.OnClickListener { v: View? ->
        val i = v?.tag as Int
        val outlet = mAdapter.getItem(i)
        checkPermission(outlet.tPhoneNo!!)
    }

    // Opens directions only when a location provider was found in setAdapter; otherwise it shows a
    // toast. The clicked position is also read from the view tag.
    private val directionClickListener = View.OnClickListener { v: View? ->
        if (isLocationEnable) {
            val i = v?.tag as Int
            val outlet = mAdapter.getItem(i)

            //Uri for Google maps
            val uri: Uri = Uri.parse("geo:0,0?q=" + outlet.vOutletLatitude.toDouble() + "," + outlet.vOutletLongitude.toDouble())
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // The intent is restricted to the Google Maps app. The resolveActivity check skips
            // startActivity when that app cannot handle it, avoiding an ActivityNotFoundException.
            intent.setPackage("com.google.android.apps.maps")
            if (intent.resolveActivity(context?.packageManager!!) != null) {
                startActivity(intent)
            }
        } else {
            (mContext as OfferDetailsActivity).showToast(mContext, "Please enable your Location first")
        }
    }

    // Haversine great-circle distance on a sphere of radius 6371000 m, returned in km. For
    // example, (0,0) to (0,1) gives a ≈ 7.615e-5 and c ≈ 0.017453 rad, so d ≈ 111195 m and the
    // result is ≈ 111.195. Passing through Float keeps only about seven significant digits.
    private fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val R = 6371000;
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1);
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                Math.sin(dLon / 2) * Math.sin(dLon / 2);
        val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        val d: Float = (R * c).toFloat();
        return (d / 1000).toDouble();
    }

    // Delegates the CALL_PHONE permission request to the activity. Only on acceptance is an
    // ACTION_CALL intent started with the tel: URI; decline and denial do nothing.
    private fun checkPermission(phoneNum: String) {
        (activity as OfferDetailsActivity).checkPermission(mContext, object : RuntimePermissionStatus {
            override fun permissionAccept() {
                val callIntent = Intent(Intent.ACTION_CALL)
                callIntent.data = Uri.parse("tel:$phoneNum")
                mContext.startActivity(callIntent)
            }

            override fun permissionDecline() {}

            override fun permissionDenied() {}
        }, Manifest.permission.CALL_PHONE)
    }

    // Runs after setAdapter in onViewCreated, so Outlet_List is already sorted when the async map
    // callback reads it. The camera therefore centres on the nearest or alphabetically first
    // outlet. Exceptions from the lookup or inside the callback are caught, so the map may simply
    // stay empty.
    private fun googleMapSetup() {
        try {
            mapFragment = childFragmentManager.findFragmentById(R.id.mapView) as SupportMapFragment
            mapFragment.getMapAsync { googleMap ->

                try {

                    mMap = googleMap

                    // The icon is built once and shared by every marker.
                    val markerDrawable = resources.getDrawable(R.drawable.ic_map_pin);
                    val markerIcon = getMarkerIconFromDrawable(markerDrawable);

                    offerDetail?.OfferInfo?.get(0)?.Outlet_List?.forEach { outlet ->

                        //create an instance of the MarkerOptions class
                        val markerOptions = MarkerOptions()

                        //place the marker at the outlet's coordinates
                        markerOptions.position(LatLng(outlet.vOutletLatitude.toDouble(), outlet.vOutletLongitude.toDouble()))

                        //set the icon, plus the title and snippet shown in the marker's info window
                        markerOptions.icon(markerIcon).title(outlet.vOutletTitle).snippet(outlet.vOutletAddress)

                        //add a marker to the map by calling addMarker()
                        mMap.addMarker(markerOptions)
                    }

                    val firstOutlet = offerDetail?.OfferInfo?.get(0)?.Outlet_List?.get(0)
                    //focus the camera on the first outlet at zoom level 13
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(firstOutlet?.vOutletLatitude!!.toDouble(), firstOutlet.vOutletLongitude.toDouble()), 13f))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
        }
    }

    // Markers need a BitmapDescriptor, so the drawable is rasterised at its intrinsic width and
    // height onto an ARGB_8888 bitmap through a Canvas. A drawable without an intrinsic size
    // (reported as -1) cannot be turned into a bitmap this way.
    private fun getMarkerIconFromDrawable(drawable: Drawable): BitmapDescriptor {
        val canvas = Canvas()
        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        canvas.setBitmap(bitmap)
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        drawable.draw(canvas)
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }
}
