/*
 * Shows the drinks category (category id 13) as a horizontal row of sub-category chips above a
 * two-column grid of offers, which are fetched from the web service 20 at a time.
 * getDrinksCategoryList fills subCatList. Chip taps, the distance switch, the refresh text,
 * scrolling to the end and two broadcasts each clear or extend offerList through getOfferListing,
 * whose callback appends the page and notifies the adapter. With the switch on, offers sort by
 * "nearest_outlet", and loading goes through checkUserCurrentLocation, the activity's permission
 * and GPS checks and locationListener, which stores the last known location in Prefs. With the
 * switch off, offers sort by "alphabatic" and use the stored coordinates. The fields isLoading,
 * isServiceRunning and isRefresh gate paging, chip taps and list clearing; receivers live from
 * onCreateView to onDestroyView, and pending calls are cancelled in onDestroy.
 */
package com.cytevan.fragment

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.footyaddicts.listeners.RuntimePermissionStatus
import com.google.android.gms.location.LocationServices
import com.cytevan.R
import com.cytevan.activity.DashboardActivity
import com.cytevan.adapter.DrinksOffersAdapter
import com.cytevan.adapter.SubCategoryAdapter
import com.cytevan.dialog.GPSDialog
import com.cytevan.listener.ItemClickListener
import com.cytevan.listener.LocationEnableListener
import com.cytevan.listener.ServiceResponseListener
import com.cytevan.model.OfferModel
import com.cytevan.model.SubCategoryModel
import com.cytevan.network.AppResponse
import com.cytevan.network.WebServiceResponse
import com.cytevan.prefs.Prefs
import com.cytevan.utils.WrapContentLayoutManager

import kotlinx.android.synthetic.main.fragment_category.*

import retrofit2.Call

/**
 * Every use of activity and mContext is cast to DashboardActivity, so the fragment works only when
 * hosted by that activity. Views from fragment_category are reached through synthetic properties,
 * so they exist only while the fragment's view does.
 */
class DrinksFragment : Fragment() {

    private lateinit var offerAdapter: DrinksOffersAdapter
    private lateinit var subCatAdapter: SubCategoryAdapter

    /**
     * Holds the latest favourite call so onDestroy can cancel it. Each tap overwrites it, so only
     * the most recent call is kept.
     */
    private var favResponse: Call<AppResponse<Int>>? = null
    private var response: Call<AppResponse<ArrayList<SubCategoryModel>>>? = null
    /**
     * The most recent offer page call. Chip taps and the refresh broadcast cancel it before asking
     * for a new first page.
     */
    private var offerResponse: Call<AppResponse<ArrayList<OfferModel>>>? = null

    /**
     * Total reported by the server with the last offer page. Scroll paging stops asking once
     * offerList.size reaches it.
     */
    private var totalCount = 0
    /**
     * True while a page request or a location lookup is pending, so the scroll listener does not
     * start another page; each offer response sets it back to false.
     */
    private var isLoading = false
    private var subCatList = ArrayList<SubCategoryModel>()
    /**
     * The offer and adapter position of the latest favourite tap; addToFavourite copies both
     * before it sends its request.
     */
    private var offerModel: OfferModel? = null
    private var favouritePos = 0
    /**
     * Cleared and appended in place and followed by adapter notifications. Its size is the start
     * offset for the next page.
     */
    internal var offerList = ArrayList<OfferModel>()
    internal lateinit var mContext: Context
    /**
     * Sub-category sent with every offer request. Set by chip taps and by the RefreshDrinks
     * broadcast.
     */
    internal var subCatId = 0
    /**
     * When true, the next offer response clears the list before appending and resets this flag. It
     * also hides the full-screen progress and makes locationListener reload even when offers are
     * already shown.
     */
    internal var isRefresh = false
    /**
     * Sent to the server as the sort order and switched between "nearest_outlet" and "alphabatic"
     * by the distance switch paths.
     */
    internal var sortBy = "nearest_outlet"

    /**
     * Starts true. Scrolling, a pending chip reload and a pending favourite call set it, and
     * scroll idle or any response clears it. Chip taps are ignored while it is true.
     */
    private var isServiceRunning = true
    /**
     * Assigned only when locationListener finds location off and shows the dialog. gpsListener and
     * alphabetListener dismiss it, so they rely on that assignment.
     */
    internal lateinit var gpsDialog: GPSDialog

    /**
     * Handles "RefreshDrinks" by taking SubCategoryId from the intent, 0 when absent, and
     * reloading chips with isRefresh true. The chip with that id is then checked and its offers
     * load from offset 0. The intent is asserted non-null.
     */
    private val receiverDrinks = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            subCatId = intent!!.getIntExtra("SubCategoryId", 0)

            subCatList.clear()
            getDrinksCategoryList(Prefs(mContext).countryCode, 13, true)
        }
    }

    /**
     * Handles "RefreshFragment" by reloading the chips with the first one checked and then
     * reloading the offers in the mode given by DashboardActivity.locationEnable.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            subCatList.clear()
            getDrinksCategoryList(Prefs(mContext).countryCode, 13, false)

            // The chip request above is asynchronous and does not read subCatId when isRefresh is
            // false. Any offer reload below is therefore sent with sub-category 0.
            subCatId = 0

            // Assigning isChecked runs the checked-change listener from onViewCreated only when
            // the value actually changes. That listener then reloads, so only an unchanged switch
            // reloads here and the offers are fetched once.
            if (switchFilter.isChecked != (activity as DashboardActivity).locationEnable)
                switchFilter.isChecked = (activity as DashboardActivity).locationEnable
            else if (switchFilter.isChecked) {

                sortBy = "nearest_outlet"
                offerList.clear()
                offerAdapter.notifyDataSetChanged()
                // Blocks scroll paging while the location is resolved. The offer response clears
                // it again.
                isLoading = true

                checkUserCurrentLocation()
                // The offer response callback enables the switch again, so it cannot be toggled
                // while this load is pending.
                switchFilter.isEnabled = false
            } else {

                sortBy = "alphabatic"

                offerList.clear()
                offerAdapter.notifyDataSetChanged()

                switchFilter.isEnabled = false

                // offerList.size is 0 after the clear, so this asks for the first 20 offers using
                // the stored coordinates, which are asserted non-null.
                getOfferListing(
                    Prefs(mContext).latitude!!,
                    Prefs(mContext).longitude!!,
                    Prefs(mContext).countryCode,
                    offerList.size,
                    20,
                    13,
                    subCatId,
                    sortBy,
                    true
                )
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_category, container, false)
        // The host activity itself becomes the context for Prefs, network checks, adapters and
        // receiver registration. A host other than DashboardActivity makes this cast throw.
        mContext = activity as DashboardActivity
        // Both receivers are unregistered in onDestroyView.
        mContext.registerReceiver(receiver, IntentFilter("RefreshFragment"))
        mContext.registerReceiver(receiverDrinks, IntentFilter("RefreshDrinks"))
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both adapters are created before any request is made, because the response callbacks
        // notify them.
        setSubCatAdapter()
        setOffersAdapter()

        // subCatList is a field and outlives the view, so chips are requested again only while it
        // is still empty.
        if (subCatList.size <= 0)
            getDrinksCategoryList(Prefs(mContext).countryCode, 13, false)

        // Also runs when code assigns isChecked, as the receiver, the permission callbacks,
        // alphabetListener and setUserVisibleHint do. Each branch disables the switch until the
        // offer response arrives.
        switchFilter.setOnCheckedChangeListener { _, isChecked ->
            if (!isChecked) {
                sortBy = "alphabatic"
                offerList.clear()
                offerAdapter.notifyDataSetChanged()

                switchFilter.isEnabled = false
                getOfferListing(
                    Prefs(mContext).latitude!!,
                    Prefs(mContext).longitude!!,
                    Prefs(mContext).countryCode,
                    offerList.size,
                    20,
                    13,
                    subCatId,
                    sortBy,
                    true
                )
            } else {

                sortBy = "nearest_outlet"

                offerList.clear()
                offerAdapter.notifyDataSetChanged()
                isLoading = true
                checkUserCurrentLocation()

                switchFilter.isEnabled = false
            }
        }

        // Reloads the first page with the current sortBy and subCatId from the stored coordinates.
        // Unlike the switch branches, it leaves switchFilter enabled and isLoading unchanged.
        tvRefresh.setOnClickListener {
            offerList.clear()
            offerAdapter.notifyDataSetChanged()
            getOfferListing(
                Prefs(mContext).latitude!!,
                Prefs(mContext).longitude!!,
                Prefs(mContext).countryCode,
                offerList.size,
                20,
                13,
                subCatId,
                sortBy,
                true
            )
        }

        // Passes a fixed help message to DashboardActivity.checkContactAddedOrNot.
        tvHelp.setOnClickListener {
            ((activity as DashboardActivity).checkContactAddedOrNot(
                mContext,
                "Hi, I need help with the TravellerPass app."
            ))
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // Runs each time the page becomes visible. The location check loads offers only when the
        // list is empty or isRefresh is set, so revisiting does not reload. The pager can mark a
        // page visible before the page is attached and its view created.
        if (isVisibleToUser && view != null) {
            // With location permission sort by nearest outlet, otherwise alphabetically
            if ((activity as DashboardActivity).isPermissionAllow) {
                checkUserCurrentLocation()
            } else {
                sortBy = "alphabatic"
                // Turning the switch off runs its listener, which loads offers alphabetically. If
                // the switch is already off, nothing reloads here.
                switchFilter.isChecked = false
            }
        }
    }

    private fun setOffersAdapter() {
        // A two-column grid. The span lookup below reads offerAdapter only when a layout pass
        // runs, so the adapter can be assigned after the lookup.
        val mLayoutManager = WrapContentLayoutManager(mContext, 2)
        offersRecycler.layoutManager = mLayoutManager
        mLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // View type 0 spans both columns, view type 1 a single one
                return when (offerAdapter.getItemViewType(position)) {
                    0 -> 2
                    1 -> 1
                    else -> -1
                }
            }
        }
        offerAdapter = DrinksOffersAdapter(mContext, offerList, true, favouriteListener)
        offersRecycler.adapter = offerAdapter

        // Tracks scroll state for chip taps and triggers paging when the end of the grid is
        // reached.
        offersRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {

                // Idle clears isServiceRunning so chip taps work again. Dragging and settling set
                // it, so taps during a fling are ignored.
                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> isServiceRunning = false

                    RecyclerView.SCROLL_STATE_DRAGGING -> isServiceRunning = true

                    RecyclerView.SCROLL_STATE_SETTLING -> isServiceRunning = true
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val totalItemCount = mLayoutManager.itemCount
                // The end is reached once the first visible position plus the attached child count
                // reaches the item count. For example, 14 + 6 >= 20 requests the next page starting
                // at offset 20.
                val firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition()
                val endHasBeenReached = firstVisibleItemPosition + mLayoutManager.childCount >= totalItemCount
                if (endHasBeenReached && !isLoading) {
                    isLoading = true
                    // When every result is already loaded, isLoading stays true. Later scrolls
                    // then do nothing until a response clears it.
                    if (offerList.size < totalCount) {
                        // Shows the adapter's progress footer. The offer response hides it.
                        showProgressFooter()

                        switchFilter.isEnabled = false
                        // isProgress false keeps the full-screen progress hidden and makes the
                        // response scroll towards the end instead of the top.
                        getOfferListing(
                            Prefs(mContext).latitude!!,
                            Prefs(mContext).longitude!!,
                            Prefs(mContext).countryCode,
                            offerList.size,
                            20,
                            13,
                            subCatId,
                            sortBy,
                            false
                        )
                    } else {
                        hideProgressFooter()
                    }
                }
            }
        })
    }

    /**
     * Horizontal chip row. Taps reach clickListener with the position and model.
     */
    private fun setSubCatAdapter() {
        val mLayoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
        subCatRecycler.layoutManager = mLayoutManager
        subCatAdapter = SubCategoryAdapter(mContext, subCatList, clickListener)
        subCatRecycler.adapter = subCatAdapter
    }

    /**
     * Acts only while isServiceRunning is false. It unchecks every chip, checks the tapped one,
     * cancels any pending offer call and asks for the first page of that sub-category.
     */
    private val clickListener = object : ItemClickListener {
        override fun onItemClick(pos: Int, obj: Any?) {

            if (!isServiceRunning) {
                for (model in subCatList) {
                    model.isChecked = false
                }

                // obj is cast to SubCategoryModel, and that object is the one marked checked and
                // stored back at pos.
                val subCatModel = obj as SubCategoryModel
                subCatModel.isChecked = true
                subCatList[pos] = subCatModel
                subCatAdapter.notifyDataSetChanged()

                // Set before the request so further taps are ignored until the offer response
                // clears it.
                isServiceRunning = true

                // A null iSubCategoryID throws here.
                subCatId = subCatModel.iSubCategoryID!!.toInt()

                offerList.clear()
                offerAdapter.notifyDataSetChanged()

                // The pending page call is cancelled only if it has not been cancelled already,
                // before the new first page is requested.
                if (offerResponse != null) {
                    if (!offerResponse!!.isCanceled)
                        offerResponse!!.cancel()
                }

                getOfferListing(
                    Prefs(mContext).latitude!!,
                    Prefs(mContext).longitude!!,
                    Prefs(mContext).countryCode,
                    0,
                    20,
                    13,
                    subCatId,
                    sortBy,
                    true
                )
            }
        }
    }

    /**
     * Asks the activity for both location permissions. Offers on this path load only from
     * locationListener, so nothing loads here unless the activity calls that listener back.
     */
    private fun checkUserCurrentLocation() {
        (activity as DashboardActivity).checkPermission(
            mContext, object : RuntimePermissionStatus {
                override fun permissionAccept() {
                    (activity as DashboardActivity).locationEnableListener(locationListener)
                    (activity as DashboardActivity).checkGps()
                    (activity as DashboardActivity).isPermissionAllow = true
                }

                override fun permissionDenied() {
                    (activity as DashboardActivity).isPermissionAllow = false
                    // If the switch was on, turning it off runs its listener, which reloads
                    // alphabetically. If it was already off, no offers load from here.
                    switchFilter.isChecked = false
                }

                override fun permissionDecline() {
                    (activity as DashboardActivity).isPermissionAllow = false
                    switchFilter.isChecked = false
                }
            }, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
        )
    }

    /**
     * Records isEnable on the activity. When location is on and fine permission is granted, reads
     * the last known location and may load the first page from it.
     */
    private val locationListener = object : LocationEnableListener {
        override fun enableLocation(isEnable: Boolean, isDeclinePermission: Boolean) {
            (activity as DashboardActivity).locationEnable = isEnable
            if (isEnable) {
                if (ContextCompat.checkSelfPermission(
                        mContext,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    // lastLocation returns the cached fix, which can be null. The success listener
                    // is bound to the activity, so it is removed when that activity stops.
                    val client = LocationServices.getFusedLocationProviderClient(mContext)
                    client.lastLocation
                        .addOnSuccessListener(activity as Activity) { location ->
                            if (location != null) {
                                // These stored coordinates are what the switch, refresh, paging
                                // and chip paths read later.
                                Prefs(mContext).latitude = location.latitude.toString()
                                Prefs(mContext).longitude = location.longitude.toString()
                                if (isRefresh) {
                                    getOfferListing(
                                        location.latitude.toString(),
                                        location.longitude.toString(),
                                        Prefs(mContext).countryCode,
                                        0,
                                        20,
                                        13,
                                        subCatId,
                                        sortBy,
                                        true
                                    )
                                } else {
                                    if (offerList.size <= 0) {
                                        getOfferListing(
                                            location.latitude.toString(),
                                            location.longitude.toString(),
                                            Prefs(mContext).countryCode,
                                            0,
                                            20,
                                            13,
                                            subCatId,
                                            sortBy,
                                            true
                                        )
                                    }
                                }
                            } else {
                                // Without a fix, the refresh branch sends the literal text "null"
                                // for both coordinates. The other branch falls back to the stored
                                // coordinates, asserted non-null.
                                if (isRefresh) {
                                    getOfferListing(
                                        "null",
                                        "null",
                                        Prefs(mContext).countryCode, 0,
                                        20,
                                        13,
                                        subCatId,
                                        sortBy,
                                        true
                                    )
                                } else {
                                    if (offerList.size <= 0) {
                                        getOfferListing(
                                            Prefs(mContext).latitude!!,
                                            Prefs(mContext).longitude!!,
                                            Prefs(mContext).countryCode, 0,
                                            20,
                                            13,
                                            subCatId,
                                            sortBy,
                                            true
                                        )
                                    }
                                }
                            }
                        }
                }
            } else {
                // Location off: a declined permission turns the switch off, which loads
                // alphabetically through its listener if it was on. Otherwise GPSDialog is shown
                // with gpsListener and alphabetListener as its two actions.
                if (isDeclinePermission) {
                    switchFilter.isChecked = false
                } else {
                    gpsDialog = GPSDialog(mContext, gpsListener, alphabetListener)
                    gpsDialog.show()
                }
            }
        }
    }

    /**
     * Calls DashboardActivity.enableLoc and dismisses the dialog. Nothing here loads offers.
     */
    internal val gpsListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View?) {
            (activity as DashboardActivity).enableLoc()
            gpsDialog.dismiss()
        }
    }

    /**
     * Clearing isPermissionAllow makes setUserVisibleHint skip the location check on later visits.
     * Turning the switch off reloads alphabetically if it was on.
     */
    internal val alphabetListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View?) {
            sortBy = "alphabatic"
            (activity as DashboardActivity).isPermissionAllow = false
            switchFilter.isChecked = false
            gpsDialog.dismiss()
        }
    }

    /**
     * Full-screen loading state: every other content view, the grid included, is hidden.
     */
    private fun showProgress() {
        llProgress.visibility = View.VISIBLE
        llNoInternet.visibility = View.GONE
        llNoOutlet.visibility = View.GONE
        offersRecycler.visibility = View.GONE
    }

    /**
     * Hides the grid as well. The offer response then shows either the grid or the no-outlet view.
     */
    private fun hideProgress() {
        llProgress.visibility = View.GONE
        llNoInternet.visibility = View.GONE
        llNoOutlet.visibility = View.GONE
        offersRecycler.visibility = View.GONE
    }

    private fun showProgressFooter() {
        offerAdapter.showProgressView()
    }

    private fun hideProgressFooter() {
        offerAdapter.hideProgressBar()
    }

    /**
     * Appends to subCatList, so callers clear it first. A response with exactly one entry shows
     * the coming-soon view and leaves the chips unchanged. With isRefresh, the chip matching
     * subCatId is checked and its offers load from offset 0. Otherwise the first chip, if any, is
     * checked.
     */
    private fun getDrinksCategoryList(countryId: Int, categoryId: Int, isRefresh: Boolean) {
        // Without a network, the grid is hidden, the no-internet view is shown and no chips are
        // requested.
        if (!(activity as DashboardActivity).isNetworkAvailable(mContext)) {
            offersRecycler.visibility = View.GONE
            llNoInternet.visibility = View.VISIBLE
            return
        }
        // A null response or null DATA leaves the chips unchanged.
        response = WebServiceResponse.getInstance().getSubcategoryList(
            countryId, categoryId, object : ServiceResponseListener {
                override fun serviceResponse(resStatus: Int?, objectRes: Any?, errorMessage: String?) {
                    if (objectRes != null) {
                        val mResponse = objectRes as AppResponse<ArrayList<SubCategoryModel>>
                        if (mResponse.DATA != null) {
                            // A single sub category means the section is coming soon
                            if (mResponse.DATA.size == 1) {
                                llComingSoon.visibility = View.VISIBLE
                            } else {
                                subCatList.addAll(mResponse.DATA)

                                // This isRefresh is the parameter, which shadows the field of the
                                // same name.
                                if (isRefresh) {
                                    for (i in 0 until subCatList.size) {
                                        val model = subCatList[i]
                                        if (model.iSubCategoryID?.toInt() == subCatId) {
                                            model.isChecked = true

                                            // Any pending page is cancelled and the list cleared
                                            // before the matching chip's first page is requested.
                                            offerResponse?.cancel()
                                            offerList.clear()
                                            isServiceRunning = true

                                            getOfferListing(
                                                Prefs(mContext).latitude!!,
                                                Prefs(mContext).longitude!!,
                                                Prefs(mContext).countryCode,
                                                0,
                                                20,
                                                13,
                                                subCatId,
                                                sortBy,
                                                true
                                            )

                                            subCatRecycler.scrollToPosition(i + 1)
                                            break
                                        }
                                    }
                                } else if (subCatList.size > 0) {
                                    // Without refresh, only the first chip is marked. subCatId is
                                    // not changed, so offer requests keep using its current value.
                                    val model = subCatList[0]
                                    model.isChecked = true
                                    subCatList[0] = model
                                }

                                subCatAdapter.notifyDataSetChanged()
                            }
                        }
                    }
                }
            }
        )
    }

    /**
     * The sortBy parameter shadows the field. The callback appends the page to offerList and
     * updates the views and flags.
     */
    internal fun getOfferListing(
        lat: String,
        lng: String,
        countryId: Int,
        start: Int,
        limit: Int,
        categoryId: Int,
        subCategoryId: Int,
        sortBy: String,
        isProgress: Boolean
    ) {
        if (!(activity as DashboardActivity).isNetworkAvailable(mContext)) {
            hideProgress()
            llNoInternet.visibility = View.VISIBLE
            return
        }
        // The full-screen progress is shown only for first-page loads, and not while isRefresh is
        // set.
        if (isProgress && !isRefresh)
            showProgress()

        offerResponse = WebServiceResponse.getInstance().getOfferListing(
            lat, lng, countryId, start, limit, categoryId, subCategoryId, sortBy, object :
                ServiceResponseListener {
                override fun serviceResponse(
                    resStatus: Int?,
                    objectRes: Any?,
                    errorMessage: String?
                ) {
                    // Stops once the fragment is no longer added, because the synthetic views
                    // below would be unavailable.
                    if (!isAdded)
                        return

                    switchFilter.isEnabled = true

                    hideProgress()
                    hideProgressFooter()
                    // Any reply ends the load, so a failed or empty page can be requested again.
                    isLoading = false

                    // Clears whatever earlier calls appended, so only this page remains.
                    if (isRefresh) {
                        offerList.clear()
                        isRefresh = false
                    }

                    if (objectRes != null) {
                        val mResponse = objectRes as AppResponse<ArrayList<OfferModel>>

                        if (mResponse.DATA != null) {
                            // TOTAL_RESULT is asserted non-null whenever DATA is present. For
                            // example, 45 shows "45 outlets" and lets paging continue until 45
                            // offers are held.
                            totalCount = mResponse.TOTAL_RESULT!!
                            tvOutlets.visibility = View.VISIBLE
                            tvOutlets.text = mResponse.TOTAL_RESULT.toString() + " outlets"

                            offerList.addAll(mResponse.DATA)

                            // The list is appended, so this is also true when this page is empty
                            // but earlier pages exist.
                            if (offerList.size > 0) {

                                offersRecycler.visibility = View.VISIBLE

                                if (!isProgress) {
                                    // Appended pages scroll towards the end and first pages scroll
                                    // to the top.
                                    offersRecycler.layoutManager?.scrollToPosition(offerList.size + 1)
                                } else {
                                    offersRecycler.layoutManager?.scrollToPosition(0)
                                }

                                // Notifies only the new rows. With 20 offers held and a page of
                                // 20, the size becomes 40 and rows 20 to 39 are inserted.
                                offerAdapter.notifyItemRangeInserted(offerList.size - mResponse.DATA.size, mResponse.DATA.size)
                            } else {
                                tvOutlets.visibility = View.INVISIBLE
                                llNoOutlet.visibility = View.VISIBLE
                            }
                        } else {
                            // DATA is null, so offers already shown stay visible; otherwise the
                            // no-outlet view appears.
                            if (offerList.size > 0) {
                                offersRecycler.visibility = View.VISIBLE
                            } else {
                                tvOutlets.visibility = View.INVISIBLE
                                llNoOutlet.visibility = View.VISIBLE
                            }
                        }

                        // Cleared for every response, so chip taps are accepted again.
                        isServiceRunning = false
                    } else {
                        if (offerList.size > 0) {
                            offersRecycler.visibility = View.VISIBLE
                        } else {
                            tvOutlets.visibility = View.INVISIBLE
                            llNoOutlet.visibility = View.VISIBLE
                        }

                        isServiceRunning = false
                    }
                }
            })
    }

    /**
     * The tapped view's tag holds the adapter position as an Int. The request asks for the
     * opposite of the current flag: a favourite (1) sends 0 and any other value sends 1.
     */
    internal val favouriteListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View?) {
            favouritePos = view?.tag as Int
            offerModel = offerAdapter.getItem(favouritePos)
            // Chip taps are ignored until the favourite response clears this flag.
            isServiceRunning = true
            if (offerModel?.isFavouriteOffer == 1) {
                addToFavourite(
                    offerModel?.iDealID,
                    offerModel?.iBrandID,
                    offerModel?.iOutletID,
                    0
                )
            } else {
                addToFavourite(
                    offerModel?.iDealID,
                    offerModel?.iBrandID,
                    offerModel?.iOutletID,
                    1
                )
            }
        }
    }

    /**
     * The response acts on offerModel and favouritePos as set by this request's tap. Only status
     * 1 flips the local flag and shows the server's message, which is asserted non-null. The list
     * entry and the adapter row are then updated if the list still shows that offer there.
     */
    private fun addToFavourite(dealId: String?, merchantId: String?, outletId: String?, favourite: Int) {
        if (!(activity as DashboardActivity).isNetworkAvailable(mContext)) {
            (activity as DashboardActivity).showToast(mContext, mContext.getString(R.string.check_internet))
            return
        }
        val offerModel = offerModel
        val favouritePos = favouritePos
        favResponse = WebServiceResponse.getInstance().addToFavourite(
            dealId, merchantId, outletId, favourite,
            object : ServiceResponseListener {
                override fun serviceResponse(
                    resStatus: Int?,
                    objectRes: Any?,
                    errorMessage: String?
                ) {
                    if (objectRes != null) {
                        if ((objectRes as AppResponse<*>).status == 1) {
                            if (offerModel?.isFavouriteOffer == 1) {
                                offerModel?.isFavouriteOffer = 0
                                (activity as DashboardActivity).showToast(
                                    mContext,
                                    errorMessage!!
                                )

                            } else {
                                offerModel?.isFavouriteOffer = 1
                                (activity as DashboardActivity).showToast(
                                    mContext,
                                    errorMessage!!
                                )

                            }
                            // Identity check. If a chip change has since cleared the list,
                            // getOrNull returns null, so neither the list nor the adapter row is
                            // touched.
                            if (offerList.getOrNull(favouritePos) === offerModel) {
                                offerList[favouritePos] = offerModel!!
                                offerAdapter.itemUpdate(favouritePos, offerModel)
                            }
                        }
                    }
                    // Cleared whatever the status, so chip taps are accepted again.
                    isServiceRunning = false
                }
            }
        )
    }

    /**
     * The receivers registered in onCreateView are removed with the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // Skipped when the fragment is no longer attached to an activity.
        activity?.unregisterReceiver(receiver)
        activity?.unregisterReceiver(receiverDrinks)
    }

    /**
     * Pending sub-category, offer and favourite calls are cancelled.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (response != null)
            response!!.cancel()

        if (offerResponse != null)
            offerResponse!!.cancel()

        if (favResponse != null)
            favResponse!!.cancel()
    }
}
