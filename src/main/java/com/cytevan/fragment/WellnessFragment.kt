/*
 * Shows a horizontal row of wellness sub categories above a two-column grid of offers, and loads
 * the offers page by page from the web service. The sub category list for category 2 loads first.
 * A chip tap, a switch toggle, a refresh tap or either broadcast clears offerList and reloads
 * offers from offset 0 through getOfferListing, which appends each reply and notifies the adapter.
 * Sorting by nearest outlet goes through checkUserCurrentLocation, the activity's permission and
 * GPS checks and locationListener, which stores the last known location in Prefs before loading.
 * The flags isLoading, isRefresh and isServiceRunning are shared by these paths and gate paging,
 * the full-screen progress and chip taps.
 */
package com.cytevan.fragment

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.footyaddicts.listeners.RuntimePermissionStatus
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnSuccessListener
import com.cytevan.R
import com.cytevan.activity.DashboardActivity
import com.cytevan.adapter.OffersAdapter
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
import retrofit2.Call

/**
 * List state lives in fields of the fragment rather than in the view. onViewCreated therefore
 * fetches sub categories only while subCatList is empty, and the adapters are rebuilt over
 * whatever the lists already hold.
 */
class WellnessFragment : Fragment() {
    /**
     * True while a page request or a nearest-outlet location lookup is pending. While it is set,
     * the scroll listener requests no new page, and every offer reply clears it.
     */
    private var isLoading: Boolean = false
    /**
     * TOTAL_RESULT from the latest offer reply. It starts at 0, so no further page is requested
     * before a first reply arrives.
     */
    private var totalCount: Int = 0
    private lateinit var subCatAdapter: SubCategoryAdapter
    /**
     * Given to SubCategoryAdapter. Each change to this list below is followed by a notify call on
     * that adapter.
     */
    private var subCatList: ArrayList<SubCategoryModel> = ArrayList()
    /**
     * Filled one page at a time. Its size is the start offset of the next page request, so it must
     * be cleared before any reload from the top.
     */
    var offerList: ArrayList<OfferModel> = ArrayList()
    private lateinit var offerAdapter: OffersAdapter
    /**
     * The pending calls are kept so onDestroy can cancel them. Each new request replaces the
     * field, so only the latest call of each kind is cancelled.
     */
    private var response: Call<AppResponse<ArrayList<SubCategoryModel>>>? = null
    private var offerResponse: Call<AppResponse<ArrayList<OfferModel>>>? = null
    private var favResponse: Call<AppResponse<Int>>? = null
    /**
     * Set by favouriteListener. addToFavourite copies both values into locals before it sends its
     * request.
     */
    private var offerModel: OfferModel? = null
    private var favouritePos: Int = 0
    lateinit var gpsDialog: GPSDialog
    lateinit var mContext: Context
    /**
     * getOfferListing skips the full-screen progress while this is true, and locationListener then
     * reloads from offset 0 even when the list already has items. Every offer reply resets it to
     * false.
     */
    var isRefresh: Boolean = false   //false= const list no refresh, true=list refresh call
    /**
     * Sent to the server as the sort key. It is "nearest_outlet" while the switch is checked and
     * "alphabatic" otherwise.
     */
    var sortBy: String = "nearest_outlet"
    /**
     * Sent with every offer request. A full reload resets it to 0, and a chip tap or the
     * SubCategoryId extra of the RefreshWellness broadcast sets it.
     */
    var subCatId: Int = 0
    /**
     * Starts true, so chip taps are ignored until the first offer reply arrives or the list goes
     * idle. Requests and scrolling set it, and replies and idle scroll clear it.
     */
    private var isServiceRunning: Boolean = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_category, container, false)
        // The cast fails unless the host is DashboardActivity. Every other activity call in this
        // fragment relies on the same host.
        mContext = activity as DashboardActivity
        // Registered on the activity context. onDestroyView unregisters both through the activity.
        mContext.registerReceiver(receiver, IntentFilter("RefreshFragment"))
        mContext.registerReceiver(receiverWellness, IntentFilter("RefreshWellness"))
        return view
    }

    /**
     * The adapters are created before any request is made, because the reply handlers notify them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //to assign sub category adapter
        setSubCatAdapter()

        //to assign offers adapter
        setOffersAdapter()

        if (subCatList.size <= 0)
            // isRefresh false here means the first chip is checked when the reply arrives. Offers
            // are not loaded by this call.
            getWellnessCategoryList(Prefs(mContext).countryCode, 2, false)  //to get wellness subcategory list


        // Both branches clear the grid and disable the switch, and the next offer reply enables it
        // again. The unchecked branch loads alphabetically at once. The checked branch waits for
        // the location path, and locationListener loads the offers from there.
        requireView().findViewById<Switch>(R.id.switchFilter)               //to sort list
            .setOnCheckedChangeListener { _, isChecked ->
            if (!isChecked) {
                sortBy = "alphabatic"
                offerList.clear()
                offerAdapter.notifyDataSetChanged()
                requireView().findViewById<Switch>(R.id.switchFilter).isEnabled = false
                // offerList.size is 0 right after the clear, so this requests the first page of
                // 20. isProgress true shows the full-screen progress and scrolls to the top when
                // the reply arrives.
                getOfferListing(
                    Prefs(mContext).latitude!!,
                    Prefs(mContext).longitude!!,
                    Prefs(mContext).countryCode, offerList.size, 20, 2, subCatId,
                    sortBy, true
                )
            } else {
                sortBy = "nearest_outlet"
                offerList.clear()
                offerAdapter.notifyDataSetChanged()
                // isLoading is set so that the scroll listener does not page while the location
                // lookup is still running.
                isLoading = true
                checkUserCurrentLocation()
                requireView().findViewById<Switch>(R.id.switchFilter).isEnabled = false
            }
        }

        // The refresh reuses the coordinates stored in Prefs and does not look up the location
        // again. The current sort and sub category are kept.
        requireView().findViewById<AppCompatTextView>(R.id.tvRefresh).setOnClickListener {      //refresh click
            offerList.clear()
            offerAdapter.notifyDataSetChanged()
            getOfferListing(
                Prefs(mContext).latitude!!,
                Prefs(mContext).longitude!!,
                Prefs(mContext).countryCode, offerList.size, 20, 2, subCatId,
                sortBy, true
            )
        }

        requireView().findViewById<AppCompatTextView>(R.id.tvHelp).setOnClickListener {         //help click
            (activity as DashboardActivity).checkContactAddedOrNot(mContext, "Hi, I need help with the TravellerPass app.")
        }
    }

    /**
     * When the page becomes visible and permission is allowed, the location path runs again, and
     * it loads offers only if the list is empty. Otherwise the switch is unchecked. A switch
     * change fires its listener and reloads alphabetically, while a switch that is already
     * unchecked fires nothing.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The pager can mark a page visible before the page is attached and its view created.
        if (isVisibleToUser && view != null) {
            if ((activity as DashboardActivity).isPermissionAllow)
                checkUserCurrentLocation()  //to check permission
            else {
                sortBy = "alphabatic"
                requireView().findViewById<Switch>(R.id.switchFilter).isChecked = false
            }
        }
    }

    /**
     * Used by the GPS dialog as its allow action. It asks the activity to turn location on, then
     * closes the dialog.
     */
    private val gpsListener = View.OnClickListener {            //gps allow click listener
        (activity as DashboardActivity).enableLoc()
        gpsDialog.dismiss()
    }

    /**
     * Used by the GPS dialog as its decline action. It marks permission as not allowed, and
     * unchecking the switch lets the switch's listener reload the offers alphabetically.
     */
    private val alphabetListener = View.OnClickListener {       //gps decline click listener
        sortBy = "alphabatic"
        (activity as DashboardActivity).isPermissionAllow = false
        requireView().findViewById<Switch>(R.id.switchFilter).isChecked = false
        gpsDialog.dismiss()
    }

    private val favouriteListener = View.OnClickListener {            //favourite click
        // The tag holds the adapter position. addToFavourite keeps it and the model for this tap's
        // request, so a second tap before the response does not change the row it updates.
        favouritePos = it.tag as Int
        offerModel = offerAdapter.getItem(favouritePos)
        // Blocks chip taps until the favourite reply arrives and clears the flag.
        isServiceRunning = true

        // The request asks for the opposite of the current state: 1 becomes 0, and 0 or null
        // becomes 1.
        val favouriteOffer = offerModel?.isFavouriteOffer
        addToFavourite(
            offerModel?.iDealID, offerModel?.iBrandID, offerModel?.iOutletID,
            if (favouriteOffer != null && favouriteOffer == 1) 0 else 1
        )
    }

    /**
     * Handed to the activity in permissionAccept. isLocationEnable is stored on the activity, and
     * the RefreshFragment receiver later compares it with the switch.
     */
    private val locationListener = object : LocationEnableListener {    //location listener
        override fun enableLocation(isLocationEnable: Boolean, isDeclinePermission: Boolean) {
            (activity as DashboardActivity).locationEnable = isLocationEnable

            if (isLocationEnable) {    //gps enabled
                // The fine location permission is checked again because reading lastLocation needs
                // it. Without that permission nothing is loaded here.
                if (ContextCompat.checkSelfPermission(
                        mContext,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) ==
                    PackageManager.PERMISSION_GRANTED
                ) {

                    val fusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext)
                    // lastLocation can succeed with a null location when no fix is cached. Tying
                    // the listener to the activity removes it when the activity stops.
                    fusedLocationClient.lastLocation.addOnSuccessListener(activity as DashboardActivity,
                        object : OnSuccessListener<Location?> {
                            override fun onSuccess(location: Location?) {
                                if (location != null) {
                                    // The coordinates are stored as strings. Refresh, paging and
                                    // chip reloads read them back from Prefs.
                                    Prefs(mContext).latitude = location.latitude.toString()
                                    Prefs(mContext).longitude = location.longitude.toString()

                                    // A refresh always reloads from offset 0 with type 2 and
                                    // progress. A normal visit loads only when the list is empty,
                                    // so returning to this tab does not append a duplicate first
                                    // page.
                                    if (isRefresh)  //check for data refresh or normal
                                        getOfferListing(
                                            location.latitude.toString(),
                                            location.longitude.toString(), Prefs(mContext).countryCode, 0, 20, 2, subCatId,
                                            sortBy, true
                                        )
                                    else          //normal call
                                        if (offerList.size <= 0) {
                                            getOfferListing(
                                                location.latitude.toString(),
                                                location.longitude.toString(), Prefs(mContext).countryCode, 0, 20, 2, subCatId,
                                                sortBy, false
                                            )
                                        }
                                } else {    //location not found
                                    // When there is no fix, a refresh sends the literal string
                                    // "null" for both coordinates. A normal visit falls back to
                                    // the coordinates stored earlier.
                                    if (isRefresh)
                                        getOfferListing(
                                            "null",
                                            "null", Prefs(mContext).countryCode, 0,
                                            20, 2, subCatId, sortBy, true
                                        )
                                    else
                                        if (offerList.size <= 0) {
                                            getOfferListing(
                                                Prefs(mContext).latitude!!,
                                                Prefs(mContext).longitude!!, Prefs(mContext).countryCode, 0, 20, 2, subCatId,
                                                sortBy, false
                                            )
                                        }
                                }
                            }
                        })
                }
            } else {    //location not enabled
                // A declined permission unchecks the switch, which reloads offers alphabetically
                // through its listener if the switch was checked. Otherwise the GPS dialog is
                // shown with allow and decline handlers.
                if (isDeclinePermission) {
                    requireView().findViewById<Switch>(R.id.switchFilter).isChecked = false
                } else { //show gps dialog on permission allow
                    // The dialog is kept in a field so that gpsListener and alphabetListener can
                    // dismiss it.
                    gpsDialog = GPSDialog(mContext, gpsListener, alphabetListener)
                    gpsDialog.show()
                }
            }
        }
    }

    /**
     * Taps are ignored while a request runs or the grid is scrolling. An accepted tap unchecks
     * every chip, checks the tapped one and reloads the offers from the top.
     */
    private val clickListener = object : ItemClickListener {        //sub category item listener
        override fun onItemClick(position: Int, obj: Any?) {
            if (!isServiceRunning) {
                for (subCat in subCatList)
                    subCat.isChecked = false

                val model = obj as SubCategoryModel
                model.isChecked = true
                // position and obj come from SubCategoryAdapter, and the checked model is written
                // back at that position.
                subCatList[position] = model
                subCatAdapter.notifyDataSetChanged()
                isServiceRunning = true
                offerList.clear()
                offerAdapter.notifyDataSetChanged()

                // Any offer call still pending for the previous selection is cancelled before the
                // new sub category is requested.
                if (offerResponse != null && offerResponse?.isCanceled == false)
                    offerResponse?.cancel()

                subCatId = model.iSubCategoryID!!.toInt()
                getOfferListing(
                    Prefs(mContext).latitude!!,
                    Prefs(mContext).longitude!!, Prefs(mContext).countryCode, offerList.size, 20, 2, subCatId,
                    sortBy, true
                )
            }
        }
    }

    private var receiver = object : BroadcastReceiver() {                   //full data reload
        override fun onReceive(context: Context?, intent: Intent?) {
            subCatList.clear()
            getWellnessCategoryList(Prefs(mContext).countryCode, 2, false)
            // subCatId is reset after the sub category request has started, so every offer request
            // made below sends 0.
            subCatId = 0
            // The switch mirrors whether location is enabled. A switch that changes reloads offers
            // under the matching sort through its checked-change listener; only an unchanged
            // switch reloads in the branch below, so the offers are fetched once.
            if (requireView().findViewById<Switch>(R.id.switchFilter).isChecked != (activity as DashboardActivity).locationEnable)
                requireView().findViewById<Switch>(R.id.switchFilter).isChecked = (activity as DashboardActivity).locationEnable
            else if (requireView().findViewById<Switch>(R.id.switchFilter).isChecked) {
                sortBy = "nearest_outlet"
                offerList.clear()
                offerAdapter.notifyDataSetChanged()
                isLoading = true
                checkUserCurrentLocation()
                requireView().findViewById<Switch>(R.id.switchFilter).isEnabled = false
            } else {
                sortBy = "alphabatic"
                offerList.clear()
                offerAdapter.notifyDataSetChanged()
                requireView().findViewById<Switch>(R.id.switchFilter).isEnabled = false
                getOfferListing(
                    Prefs(mContext).latitude!!,
                    Prefs(mContext).longitude!!, Prefs(mContext).countryCode, offerList.size, 20, 2, subCatId,
                    sortBy, true
                )
            }
        }
    }

    /**
     * With isRefresh true, the sub category reply checks the chip whose id matches the
     * SubCategoryId extra (default 0) and loads its offers. If no chip matches, none is checked
     * and no offers load.
     */
    private var receiverWellness = object : BroadcastReceiver() {              //data load for a given sub category
        override fun onReceive(context: Context?, intent: Intent?) {
            subCatId = intent!!.getIntExtra("SubCategoryId", 0)
            subCatList.clear()
            getWellnessCategoryList(Prefs(mContext).countryCode, 2, true)
        }
    }

    // set adapter
    private fun setOffersAdapter() {
        // Two columns. The span lookup below decides whether a row fills one column or both.
        val layoutManager = WrapContentLayoutManager(mContext, 2)
        requireView().findViewById<RecyclerView>(R.id.offersRecycler).layoutManager = layoutManager

        // Items of view type 0 take the full width of both columns, and items of view type 1 take
        // one column each.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                when (offerAdapter.getItemViewType(position)) {
                    0 -> return 2
                    1 -> return 1
                }
                return -1
            }
        }

        offerAdapter = OffersAdapter(mContext, offerList, true, favouriteListener)
        requireView().findViewById<RecyclerView>(R.id.offersRecycler).adapter = offerAdapter

        //scroll listener
        requireView().findViewById<RecyclerView>(R.id.offersRecycler).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

                // Load the next page once the last item is on screen. For example, with 20 items,
                // first visible position 14 and 6 children: 6 + 14 >= 20. isLoading blocks repeats
                // and is reset when the response arrives.
                if (visibleItemCount + firstVisibleItemPosition >= totalItemCount && !isLoading) {
                    // If every item is already loaded, isLoading stays set. Further scrolling then
                    // requests nothing until a later offer reply clears it.
                    isLoading = true

                    // totalCount holds the server's TOTAL_RESULT, so paging stops once every
                    // reported outlet is loaded.
                    if (offerList.size < totalCount) {
                        // The footer shows at the end of the grid while the next page loads. start
                        // is the current size, for example 40 after two pages. isProgress false
                        // makes the reply scroll to the new items instead of to the top.
                        showProgressFooter()
                        requireView().findViewById<Switch>(R.id.switchFilter).isEnabled = false
                        getOfferListing(
                            Prefs(mContext).latitude!!,
                            Prefs(mContext).longitude!!, Prefs(mContext).countryCode, offerList.size, 20, 2, subCatId,
                            sortBy, false
                        )
                    } else {    //all loaded
                        hideProgressFooter()
                    }
                }
            }

            // isServiceRunning follows the scroll state here, so chip taps are accepted only while
            // the grid is idle.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> {             //user not scrolling
                        isServiceRunning = false
                    }
                    RecyclerView.SCROLL_STATE_DRAGGING -> {         //user touch the screen
                        isServiceRunning = true
                    }
                    RecyclerView.SCROLL_STATE_SETTLING -> {         //list still settling
                        isServiceRunning = true
                    }
                }
            }
        })
    }

    //set sub category adapter
    private fun setSubCatAdapter() {
        // The sub categories scroll sideways in a single row.
        val layoutManager = LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false)

        requireView().findViewById<RecyclerView>(R.id.subCatRecycler).layoutManager = layoutManager
        subCatAdapter = SubCategoryAdapter(mContext, subCatList, clickListener)
        requireView().findViewById<RecyclerView>(R.id.subCatRecycler).adapter = subCatAdapter
    }

    //check for permiision allow or not
    private fun checkUserCurrentLocation() {
        (activity as DashboardActivity).checkPermission(
            mContext,
            object : RuntimePermissionStatus {
                // locationListener loads the offers once GPS state is known. It is registered
                // before checkGps so the activity already holds it when the check runs.
                override fun permissionAccept() {
                    (activity as DashboardActivity).locationEnableListener(locationListener)
                    (activity as DashboardActivity).checkGps()
                    (activity as DashboardActivity).isPermissionAllow = true
                }

                // A denied or declined permission unchecks the switch. If the switch was checked,
                // its listener then reloads the offers alphabetically.
                override fun permissionDenied() {
                    (activity as DashboardActivity).isPermissionAllow = false
                    requireView().findViewById<Switch>(R.id.switchFilter).isChecked = false
                }

                override fun permissionDecline() {
                    (activity as DashboardActivity).isPermissionAllow = false
                    requireView().findViewById<Switch>(R.id.switchFilter).isChecked = false
                }
            },
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
    }

    //show progress
    private fun showProgress() {
        // The full-screen progress replaces the grid and the no-internet and no-outlet panels.
        requireView().findViewById<View>(R.id.llProgress).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.llNoInternet).visibility = View.GONE
        requireView().findViewById<View>(R.id.llNoOutlet).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.offersRecycler).visibility = View.GONE
    }

    //hide progress
    private fun hideProgress() {
        // All four panels are hidden, including the grid. The offer reply handler then shows
        // either the grid or the no-outlet panel.
        requireView().findViewById<View>(R.id.llProgress).visibility = View.GONE
        requireView().findViewById<View>(R.id.llNoInternet).visibility = View.GONE
        requireView().findViewById<View>(R.id.llNoOutlet).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.offersRecycler).visibility = View.GONE
    }

    //show progress footer
    private fun showProgressFooter() {
        // Delegates to OffersAdapter, which adds a footer row at the end of the grid.
        offerAdapter.showProgressView()
    }

    //hide progress footer
    private fun hideProgressFooter() {
        offerAdapter.hideProgressBar()
    }

    //sub category listing
    private fun getWellnessCategoryList(countryId: Int, categoryId: Int, isRefresh: Boolean) {
        // With no network, no request is made. Callers have already cleared subCatList, so the
        // chip row stays empty.
        if (!(activity as DashboardActivity).isNetworkAvailable(mContext)) {    //no internet
            requireView().findViewById<RecyclerView>(R.id.offersRecycler).visibility = View.GONE
            requireView().findViewById<View>(R.id.llNoInternet).visibility = View.VISIBLE
            return
        }

        response = (WebServiceResponse.getInstance())
            .getSubcategoryList(countryId, categoryId, object : ServiceResponseListener {
                override fun serviceResponse(resStatus: Int?, objectRes: Any?, message: String?) {
                    // Replies that arrive after the fragment is no longer added are ignored.
                    if (isAdded) {
                        if (objectRes != null) {
                            val subCatResponse = objectRes as AppResponse<*>
                            val list = subCatResponse.DATA as ArrayList<SubCategoryModel>?

                            if (list != null) {
                                // A reply with exactly one entry shows the coming-soon panel, and
                                // nothing is added to the chips.
                                if (list.size == 1)    //coming soon
                                    requireView().findViewById<View>(R.id.llComingSoon).visibility = View.VISIBLE
                                else {  //sub category list
                                    // Callers clear subCatList before calling, so this append does
                                    // not duplicate chips. isRefresh below is the parameter, not
                                    // the field of the same name.
                                    subCatList.addAll(list)
                                    if (isRefresh) {    //select the requested sub category
                                        for ((i, subCat) in subCatList.withIndex()) {
                                            if (subCat.iSubCategoryID != null && subCat.iSubCategoryID!!.toInt() == subCatId) {
                                                subCat.isChecked = true
                                                offerResponse?.cancel()
                                                offerList.clear()
                                                isServiceRunning = true
                                                getOfferListing(
                                                    Prefs(mContext).latitude!!,
                                                    Prefs(mContext).longitude!!,
                                                    Prefs(mContext).countryCode, 0,
                                                    20, 2, subCatId,
                                                    sortBy, true
                                                )
                                                // The loop stops at the first match, so only one
                                                // chip is checked and only one offer request is
                                                // made.
                                                requireView().findViewById<RecyclerView>(R.id.subCatRecycler).scrollToPosition(i + 1)
                                                break
                                            }
                                        }
                                    } else if (subCatList.size > 0)  //normal call
                                        // Only the first chip is checked here. The offers for it
                                        // come from the location path or the switch listener.
                                        subCatList[0].isChecked = true

                                    subCatAdapter.notifyDataSetChanged()
                                }
                            }
                        }
                    }
                }
            })
    }

    //outlet listing
    fun getOfferListing(
        userLat: String, userLong: String, countryId: Int, start: Int, limit: Int,
        typeId: Int, subCatId: Int, sortBy: String, isProgress: Boolean
    ) {
        // The no-internet panel replaces any progress, and no request is made.
        if (!(activity as DashboardActivity).isNetworkAvailable(mContext)) {    //no internet
            hideProgress()
            requireView().findViewById<View>(R.id.llNoInternet).visibility = View.VISIBLE
            return
        }

        // The full-screen progress appears only for first-page loads, and only while the isRefresh
        // field is false.
        if (isProgress)
            if (!isRefresh)
                showProgress()

        offerResponse = (WebServiceResponse.getInstance())
            .getOfferListing(
                userLat, userLong, countryId, start, limit,
                typeId, subCatId, sortBy, object : ServiceResponseListener {
                    override fun serviceResponse(resStatus: Int?, objectRes: Any?, message: String?) {
                        // Each reply re-enables the switch, hides both progress views and clears
                        // the flags before any new items are added.
                        if (isAdded) {
                            if (requireView().findViewById<Switch>(R.id.switchFilter) != null)
                                requireView().findViewById<Switch>(R.id.switchFilter).isEnabled = true

                            hideProgress()
                            hideProgressFooter()
                            // Any reply ends the load, so a failed or empty page can be requested again.
                            isLoading = false
                            isRefresh = false

                            if (objectRes != null) {
                                val offerListResponse = objectRes as AppResponse<*>

                                if (offerListResponse.DATA != null) {
                                    // The new items are appended after the existing ones.
                                    // totalCount then decides whether the scroll listener requests
                                    // more.
                                    offerList.addAll(offerListResponse.DATA as ArrayList<OfferModel>)
                                    totalCount = offerListResponse.TOTAL_RESULT!!
                                    requireView().findViewById<AppCompatTextView>(R.id.tvOutlets).visibility = View.VISIBLE
                                    requireView().findViewById<AppCompatTextView>(R.id.tvOutlets).text =
                                        "${offerListResponse.TOTAL_RESULT} outlets"

                                    if (offerList.size > 0) {
                                        requireView().findViewById<RecyclerView>(R.id.offersRecycler).visibility = View.VISIBLE
                                        // isProgress false marks a paging load. isProgress true
                                        // marks a fresh load, which scrolls to the top.
                                        if (!isProgress)
                                            requireView().findViewById<RecyclerView>(R.id.offersRecycler)
                                                .layoutManager?.scrollToPosition(offerList.size + 1)  //scroll to next
                                        else
                                            requireView().findViewById<RecyclerView>(R.id.offersRecycler)
                                                .layoutManager?.scrollToPosition(0)  //scroll to top for refresh

                                        // For example, with 20 items already loaded and 20 new
                                        // ones, offerList.size is 40. The range then starts at 20
                                        // with a count of 20.
                                        offerAdapter.notifyItemRangeInserted(offerList.size - (offerListResponse.DATA as ArrayList<*>).size, (offerListResponse.DATA as ArrayList<*>).size)
                                    } else {
                                        // An empty first page hides the outlet count and shows the
                                        // no-outlet panel.
                                        requireView().findViewById<AppCompatTextView>(R.id.tvOutlets).visibility = View.INVISIBLE
                                        requireView().findViewById<View>(R.id.llNoOutlet).visibility = View.VISIBLE
                                    }
                                } else {
                                    if (offerList.size > 0) {
                                        requireView().findViewById<RecyclerView>(R.id.offersRecycler).visibility = View.VISIBLE
                                    } else {
                                        requireView().findViewById<AppCompatTextView>(R.id.tvOutlets).visibility = View.INVISIBLE
                                        requireView().findViewById<View>(R.id.llNoOutlet).visibility = View.VISIBLE
                                    }
                                }
                                // Any reply with a body clears this flag, so chip taps work again.
                                isServiceRunning = false
                            } else {
                                if (offerList.size > 0) {
                                    requireView().findViewById<RecyclerView>(R.id.offersRecycler).visibility = View.VISIBLE
                                } else {
                                    requireView().findViewById<AppCompatTextView>(R.id.tvOutlets).visibility = View.INVISIBLE
                                    requireView().findViewById<View>(R.id.llNoOutlet).visibility = View.VISIBLE
                                }
                                isServiceRunning = false
                            }
                        }
                    }
                })
    }

    //add to favourite
    private fun addToFavourite(dealId: String?, merchantId: String?, outletId: String?, favourite: Int) {
        // With no network, a toast is shown and no request is made.
        if (!(activity as DashboardActivity).isNetworkAvailable(mContext)) {
            (activity as DashboardActivity).showToast(mContext, mContext.getString(R.string.check_internet))
            return
        }

        // The reply applies to the offer of this tap, not to one tapped after it.
        val offerModel = offerModel
        val favouritePos = favouritePos
        favResponse = (WebServiceResponse.getInstance())
            .addToFavourite(
                dealId, merchantId, outletId, favourite, object : ServiceResponseListener {
                    override fun serviceResponse(resStatus: Int?, objectRes: Any?, message: String?) {
                        if (objectRes != null) {
                            // Only a status of 1 flips the stored flag. Any other reply leaves the
                            // model unchanged.
                            val status = (objectRes as AppResponse<*>).status

                            // The flag is flipped from its value at the time of the reply, and the
                            // server's message is shown as a toast.
                            if (status != null && status == 1) {
                                val favouriteOffer = offerModel?.isFavouriteOffer
                                if (favouriteOffer != null && favouriteOffer == 1) {
                                    offerModel?.isFavouriteOffer = 0
                                    (activity as DashboardActivity).showToast(mContext, message!!)
                                } else {
                                    offerModel?.isFavouriteOffer = 1
                                    (activity as DashboardActivity).showToast(mContext, message!!)
                                }

                                // Write the toggled model back at the stored position so the list
                                // and adapter agree, if the list still shows it there.
                                if (offerList.getOrNull(favouritePos) === offerModel) {
                                    // The identity check above skips this write when a reload has
                                    // replaced or removed the item at that position.
                                    offerList[favouritePos] = offerModel!!
                                    offerAdapter.itemUpdate(favouritePos, offerModel!!)
                                }
                            }
                        }

                        // Cleared on every reply, including one without a body, so chip taps are
                        // accepted again.
                        isServiceRunning = false
                    }
                })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The receivers registered in onCreateView go with the view.
        activity?.unregisterReceiver(receiver)
        activity?.unregisterReceiver(receiverWellness)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending sub category, offer and favourite calls are cancelled so they do not call back
        // after destruction.
        response?.cancel()
        offerResponse?.cancel()
        favResponse?.cancel()
    }
}
