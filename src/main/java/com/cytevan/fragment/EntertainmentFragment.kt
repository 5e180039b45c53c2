/*
 * Shows a horizontal strip of sub-categories above a paged two-column grid of offers, all fetched
 * for category 3 and the stored country code. Sub-categories load when the view is created.
 * Picking one, toggling the sort switch, tapping refresh or reaching the end of the grid clears or
 * extends offerList through getOfferListing, which appends each reply and updates the counters and
 * empty-state views. The switch chooses between nearest-outlet order, which first runs a
 * permission and GPS check through the hosting DashboardActivity and locationListener, and
 * alphabetic order. The RefreshFragment and RefreshLeisure broadcasts reload sub-categories and
 * offers, and the flags isLoading, isServiceRunning and isRefresh, shared by all these callbacks,
 * gate paging, sub-category taps and the full-screen progress view.
 */
package com.cytevan.fragment

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.footyaddicts.listeners.RuntimePermissionStatus
import com.google.android.gms.location.LocationServices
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
import kotlinx.android.synthetic.main.fragment_category.*
import retrofit2.Call

class EntertainmentFragment : Fragment() {

    /**
     * Sub-category id sent with every offer request. A RefreshFragment broadcast resets it to 0,
     * RefreshLeisure sets it from the intent extra, and clickListener sets it from the tapped
     * model.
     */
    var subCatId: Int = 0
    /**
     * Backing list shared with subCatAdapter, so it is cleared and refilled in place rather than
     * replaced.
     */
    private var subCatList: ArrayList<SubCategoryModel> = arrayListOf()
    /**
     * Backing list shared with offerAdapter. getOfferListing appends each page, and its size is
     * the start offset of the next page: after two pages of 20, the next request starts at 40.
     */
    var offerList: ArrayList<OfferModel> = arrayListOf()
    /**
     * True while a page request is pending, so onScrolled doesn't start another one.
     */
    private var isLoading = false
    private lateinit var subCatAdapter: SubCategoryAdapter
    private lateinit var offerAdapter: OffersAdapter
    /**
     * TOTAL_RESULT of the latest offer reply; onScrolled stops paging once offerList holds this
     * many items.
     */
    private var totalCount: Int = 0
    /**
     * When true, getOfferListing skips the full-screen progress view, and the location callback
     * reloads from offset 0 even if offers are already shown. Every handled offer reply sets it
     * back to false.
     */
    var isRefresh = false
    /**
     * Sort key sent to the server: "nearest_outlet" while the switch is checked, "alphabatic"
     * otherwise.
     */
    var sortBy = "nearest_outlet"
    lateinit var mContext: Context
    /**
     * Created and shown in locationListener when location is off and permission wasn't declined;
     * gpsListener and alphabetListener call dismiss on this instance.
     */
    lateinit var gpsDialog: GPSDialog
    /**
     * Handles of the pending sub-category, offer and favourite requests. They are kept so
     * onDestroy can cancel them, and a new sub-category pick or preselection can cancel the offer
     * request.
     */
    private var response: Call<AppResponse<ArrayList<SubCategoryModel>>>? = null
    private var offerResponse: Call<AppResponse<ArrayList<OfferModel>>>? = null
    private var favResponse: Call<AppResponse<Int>>? = null
    /**
     * Offer and adapter position of the latest favourite tap, copied by addToFavourite before it
     * sends.
     */
    private var offerModel: OfferModel? = null
    private var favouritePos = 0
    // Blocks sub-category clicks while a request runs or the offer list is scrolling
    private var isServiceRunning = true

    /**
     * Inflates the shared category layout and registers the two refresh receivers for as long as
     * the view lives.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_category, container, false)
        // mContext is the DashboardActivity itself, so both receivers are registered on the
        // activity. onDestroyView unregisters them from that same object.
        mContext = activity as DashboardActivity
        mContext.registerReceiver(receiver, IntentFilter("RefreshFragment"))
        mContext.registerReceiver(receiverLeisure, IntentFilter("RefreshLeisure"))
        return view
    }

    /**
     * Both adapters are built before any request, since getOfferListing and the sub-category
     * callback notify them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setSubCatAdapter()
        setOffersAdapter()

        // subCatList outlives a view recreation while the fragment instance lives, so the strip is
        // fetched only when it is empty.
        if (subCatList.size <= 0) {
            // 3 is the category id passed by every sub-category and offer request in this
            // fragment.
            getEntertainmentCategoryList(Prefs(mContext).countryCode, 3, false)
        }

        // Unchecking loads the alphabetic list at once. Checking goes through the permission and
        // GPS check, whose location callback starts the load. Either way the switch stays disabled
        // until an offer reply enables it again.
        switchFilter.setOnCheckedChangeListener { _, isChecked ->
            if (!isChecked) {
                sortBy = "alphabatic"
                offerList.clear()
                offerAdapter.notifyDataSetChanged()
                switchFilter.isEnabled = false
                getOfferListing(
                    Prefs(mContext).latitude!!, Prefs(mContext).longitude!!,
                    Prefs(mContext).countryCode, offerList.size,
                    20, 3, subCatId, sortBy, true
                )
            } else {
                sortBy = "nearest_outlet"
                offerList.clear()
                offerAdapter.notifyDataSetChanged()
                // Paging stays blocked while the location check is pending.
                isLoading = true
                checkUserCurrentLocation()
                switchFilter.isEnabled = false
            }
        }

        // Reloads from offset 0, since offerList was just cleared, with the current sort and
        // sub-category and the full-screen progress.
        tvRefresh.setOnClickListener {
            offerList.clear()
            offerAdapter.notifyDataSetChanged()
            getOfferListing(
                Prefs(mContext).latitude!!, Prefs(mContext).longitude!!,
                Prefs(mContext).countryCode, offerList.size, 20,
                3, subCatId, sortBy, true
            )
        }

        // Hands a preset help message to the activity.
        tvHelp.setOnClickListener {
            (activity as DashboardActivity)
                .checkContactAddedOrNot(
                    mContext,
                    "Hi, I need help with the TravellerPass app."
                )
        }
    }

    /**
     * When this page becomes visible, a granted permission leads to a fresh location check.
     * Otherwise the sort falls back to alphabetic. Unchecking the switch fires its listener, which
     * loads the alphabetic list, but only when the switch was checked before. The pager can mark
     * a page visible before the page is attached and its view created; nothing runs then.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser && view != null) {
            if ((activity as DashboardActivity).isPermissionAllow) {
                checkUserCurrentLocation()
            } else {
                sortBy = "alphabatic"
                switchFilter.isChecked = false
            }
        }
    }

    /**
     * Builds the two-column offer grid and its paging scroll listener. It must run before
     * offerAdapter is used elsewhere.
     */
    private fun setOffersAdapter() {
        val layoutManager = WrapContentLayoutManager(mContext, 2)
        offersRecycler.layoutManager = layoutManager
        // View type 0 spans the full row, view type 1 takes one column
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                when (offerAdapter.getItemViewType(position)) {
                    1 -> return 1
                    0 -> return 2
                }
                return -1
            }
        }

        // The adapter holds the same offerList instance, so later addAll calls only need a notify.
        offerAdapter = OffersAdapter(
            mContext, offerList, true,
            favouriteListener
        )
        offersRecycler.adapter = offerAdapter
        offersRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // The AbsListView scroll-state constants have the same values as RecyclerView's
                // idle, dragging and settling states. Dragging or settling blocks sub-category
                // taps, and they are accepted again once the grid comes to rest.
                when (newState) {
                    AbsListView.OnScrollListener.SCROLL_STATE_FLING -> {
                        isServiceRunning = true
                    }
                    AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL -> {
                        isServiceRunning = true
                    }
                    AbsListView.OnScrollListener.SCROLL_STATE_IDLE -> {
                        isServiceRunning = false
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val visibleItemCount: Int = layoutManager.childCount
                val totalItemCount: Int = layoutManager.itemCount
                val firstVisibleItemPosition: Int = layoutManager.findFirstVisibleItemPosition()
                // True when the last item is on screen. For example, 6 visible children starting
                // at position 14 give 20, which meets an item count of 20.
                if (visibleItemCount + firstVisibleItemPosition >= totalItemCount) {
                    if (!isLoading) {
                        // isLoading is set before the size check so that the many onScrolled calls
                        // during one gesture start at most one request. It is cleared when the
                        // response is handled.
                        isLoading = true
                        // With 20 of 45 offers loaded, the next page starts at 20. Once offerList
                        // reaches totalCount, no request is sent and the footer is hidden.
                        if (offerList.size < totalCount) {
                            showProgressFooter()
                            switchFilter.isEnabled = false
                            // isProgress false keeps the grid visible during the load instead of
                            // switching to the full-screen progress.
                            getOfferListing(
                                Prefs(mContext).latitude!!,
                                Prefs(mContext).longitude!!, Prefs(mContext).countryCode,
                                offerList.size, 20,
                                3, subCatId, sortBy, false
                            )
                        } else {
                            hideProgressFooter()
                        }
                    }
                }
            }
        })
    }

    /**
     * Horizontal strip of sub-categories; taps reach clickListener with the position and model.
     */
    private fun setSubCatAdapter() {
        val layoutManager = LinearLayoutManager(
            mContext,
            LinearLayoutManager.HORIZONTAL, false
        )
        subCatRecycler.layoutManager = layoutManager
        subCatAdapter = SubCategoryAdapter(
            mContext, subCatList,
            clickListener
        )
        subCatRecycler.adapter = subCatAdapter
    }

    /**
     * Asks the activity for fine and coarse location permission. On accept, locationListener is
     * registered before checkGps runs, so the GPS result reaches this fragment. On deny or
     * decline, the switch is unchecked; if it was checked, its listener then loads the alphabetic
     * list.
     */
    private fun checkUserCurrentLocation() {
        (activity as DashboardActivity).checkPermission(mContext, object :
            RuntimePermissionStatus {
            override fun permissionAccept() {
                (activity as DashboardActivity).locationEnableListener(locationListener)
                (activity as DashboardActivity).checkGps()
                (activity as DashboardActivity).isPermissionAllow = true
            }

            override fun permissionDenied() {
                (activity as DashboardActivity).isPermissionAllow = false
                switchFilter.isChecked = false
            }

            override fun permissionDecline() {
                (activity as DashboardActivity).isPermissionAllow = false
                switchFilter.isChecked = false
            }
        },
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"
        )
    }

    /**
     * Full-screen loading state: the progress layout replaces the grid and both empty-state
     * layouts.
     */
    private fun showProgress() {
        llProgress.visibility = View.VISIBLE
        llNoInternet.visibility = View.GONE
        llNoOutlet.visibility = View.GONE
        offersRecycler.visibility = View.GONE
    }

    /**
     * Hides the progress layout and also the grid and empty states; callers then show whichever
     * one applies.
     */
    private fun hideProgress() {
        llProgress.visibility = View.GONE
        llNoInternet.visibility = View.GONE
        llNoOutlet.visibility = View.GONE
        offersRecycler.visibility = View.GONE
    }

    /**
     * The footer progress row lives in the adapter and is shown while a further page loads.
     */
    private fun showProgressFooter() {
        offerAdapter.showProgressView()
    }

    private fun hideProgressFooter() {
        offerAdapter.hideProgressBar()
    }

    /**
     * Fetches the sub-categories for the country and category. With isRefresh it marks the one
     * whose id equals subCatId and reloads its offers; otherwise it marks the first one. The
     * non-refresh path fetches no offers; those come from the switch, the location callback or the
     * broadcasts.
     */
    private fun getEntertainmentCategoryList(
        countryId: Int, categoryId: Int, isRefresh: Boolean
    ) {
        // Without a network connection, only the no-internet layout is shown and subCatList is
        // left as it is.
        if (!(activity as DashboardActivity).isNetworkAvailable(mContext)) {
            offersRecycler.visibility = View.GONE
            llNoInternet.visibility = View.VISIBLE
            return
        }
        response = WebServiceResponse.getInstance().getSubcategoryList(countryId,
            categoryId, object : ServiceResponseListener {
                override fun serviceResponse(
                    resStatus: Int?, objectRes: Any?,
                    errorMessage: String?
                ) {
                    if (objectRes != null) {
                        val response = objectRes as AppResponse<*>
                        if (response.DATA != null) {
                            // A reply holding exactly one sub-category shows the coming-soon
                            // layout and fills nothing.
                            if ((response.DATA as ArrayList<SubCategoryModel>).size == 1) {
                                llComingSoon.visibility = View.VISIBLE
                            } else {
                                // The reply is appended, not swapped in; callers that reload clear
                                // subCatList first.
                                subCatList.addAll(response.DATA as ArrayList<SubCategoryModel>)
                                when {
                                    isRefresh -> {
                                        var pos = 0
                                        for (data in subCatList) {
                                            pos++
                                            if (data.iSubCategoryID?.toInt() == subCatId) {
                                                data.isChecked = true
                                                // Any pending offer request is cancelled and the
                                                // grid emptied before the matched sub-category loads
                                                // from offset 0, while isServiceRunning blocks other
                                                // taps.
                                                offerResponse?.cancel()
                                                offerList.clear()
                                                isServiceRunning = true
                                                getOfferListing(
                                                    Prefs(mContext).latitude!!, Prefs(mContext).longitude!!,
                                                    Prefs(mContext).countryCode, 0, 20,
                                                    3, subCatId, sortBy, true
                                                )
                                                subCatRecycler.scrollToPosition(pos)
                                                break
                                            }
                                        }
                                    }
                                    // Without refresh, the first sub-category is marked selected
                                    // and subCatId is left unchanged.
                                    subCatList.size > 0 -> {
                                        subCatList[0].isChecked = true
                                    }
                                }
                                subCatAdapter.notifyDataSetChanged()
                            }
                        }
                    }
                }
            })
    }

    /**
     * Requests one page of offers and appends the reply to offerList. isProgress marks a fresh
     * load: it shows the full-screen progress unless isRefresh is set, and afterwards the grid
     * scrolls to the top. Paging calls pass false, and the grid then scrolls toward the end.
     */
    fun getOfferListing(
        lat: String, long: String, countryId: Int, start: Int,
        limit: Int, categoryId: Int, subCategoryId: Int, sortby: String,
        isProgress: Boolean
    ) {
        // Without a network connection, the no-internet layout replaces the progress and grid, and
        // isLoading and the switch are left as they are.
        if (!(activity as DashboardActivity).isNetworkAvailable(mContext)) {
            hideProgress()
            llNoInternet.visibility = View.VISIBLE
            return
        }
        if (isProgress && !isRefresh) showProgress()

        offerResponse = WebServiceResponse.getInstance().getOfferListing(lat, long, countryId,
            start, limit, categoryId, subCategoryId, sortby,
            object : ServiceResponseListener {
                override fun serviceResponse(
                    resStatus: Int?, objectRes: Any?,
                    errorMessage: String?
                ) {
                    // The reply is ignored unless the fragment is still added to its activity.
                    if (isAdded) {
                        switchFilter.isEnabled = true
                        hideProgress()
                        hideProgressFooter()
                        // Any reply ends the load, so a failed or empty page can be requested again.
                        isLoading = false
                        isRefresh = false
                        if (objectRes != null) {
                            val response = objectRes as AppResponse<*>
                            if (response.DATA != null) {
                                offerList.addAll(response.DATA as ArrayList<OfferModel>)
                                // onScrolled compares totalCount with offerList.size to decide
                                // whether another page exists.
                                totalCount = response.TOTAL_RESULT!!
                                tvOutlets.visibility = View.VISIBLE
                                tvOutlets.text = "${response.TOTAL_RESULT} outlets"
                                if (offerList.size > 0) {
                                    offersRecycler.visibility = View.VISIBLE
                                    if (!isProgress) {
                                        offersRecycler.layoutManager?.scrollToPosition(offerList.size + 1)
                                    } else {
                                        offersRecycler.layoutManager?.scrollToPosition(0)
                                    }
                                    // The range starts at the old size: 20 offers already shown
                                    // plus a page of 20 gives notifyItemRangeInserted(20, 20).
                                    offerAdapter.notifyItemRangeInserted(offerList.size - (response.DATA as ArrayList<*>).size, (response.DATA as ArrayList<*>).size)
                                } else {
                                    // An empty list after the append hides the count and shows the
                                    // no-outlet layout.
                                    tvOutlets.visibility = View.INVISIBLE
                                    llNoOutlet.visibility = View.VISIBLE
                                }
                            } else {
                                // A reply without DATA keeps whatever is already shown, or the
                                // no-outlet layout if nothing is.
                                if (offerList.size > 0) {
                                    offersRecycler.visibility = View.VISIBLE
                                } else {
                                    tvOutlets.visibility = View.INVISIBLE
                                    llNoOutlet.visibility = View.VISIBLE
                                }
                            }
                            isServiceRunning = false
                        } else {
                            // With no response object, the same list-or-empty choice is made from
                            // what offerList already holds.
                            if (offerList.size > 0) {
                                offersRecycler.visibility = View.VISIBLE
                            } else {
                                tvOutlets.visibility = View.INVISIBLE
                                llNoOutlet.visibility = View.VISIBLE
                            }
                            isServiceRunning = false
                        }
                    }
                }
            })
    }

    /**
     * On RefreshFragment, the sub-categories reload without preselection, subCatId returns to 0,
     * and the switch is matched to the activity's locationEnable.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            subCatList.clear()
            getEntertainmentCategoryList(Prefs(mContext).countryCode, 3, false)
            subCatId = 0
            // A switch that changes reloads through its checked-change listener; only an
            // unchanged switch reloads here, so the offers are fetched once.
            if (switchFilter.isChecked != (activity as DashboardActivity).locationEnable)
                switchFilter.isChecked = (activity as DashboardActivity).locationEnable
            else if (switchFilter.isChecked) {
                // An unchanged checked switch reloads in nearest-outlet order through the location
                // check; an unchanged unchecked one loads alphabetically at once.
                sortBy = "nearest_outlet"
                offerList.clear()
                offerAdapter.notifyDataSetChanged()
                isLoading = true
                checkUserCurrentLocation()
                switchFilter.isEnabled = false
            } else {
                sortBy = "alphabatic"
                offerList.clear()
                offerAdapter.notifyDataSetChanged()
                switchFilter.isEnabled = false
                getOfferListing(
                    Prefs(mContext).latitude!!, Prefs(mContext).longitude!!,
                    Prefs(mContext).countryCode, offerList.size, 20,
                    3, subCatId, sortBy, true
                )
            }
        }
    }

    /**
     * RefreshLeisure carries the sub-category to preselect as SubCategoryId, default 0. The
     * sub-category reply marks it and loads its offers.
     */
    private val receiverLeisure = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            subCatId = intent!!.getIntExtra("SubCategoryId", 0)
            subCatList.clear()
            getEntertainmentCategoryList(Prefs(mContext).countryCode, 3, true)
        }
    }

    /**
     * Sends favourite 1 to add or 0 to remove for the given deal, merchant and outlet ids. Without
     * a network connection, it shows a toast and sends nothing.
     */
    private fun addToFavourite(dealId: String?, merchantId: String?, outletId: String?,
                               favourite: Int) {
        if (!(activity as DashboardActivity).isNetworkAvailable(mContext)) {
            (activity as DashboardActivity).showToast(mContext,
                mContext.getString(R.string.check_internet))
            return
        }
        // The reply applies to the offer of this tap, not to one tapped after it.
        val offerModel = offerModel
        val favouritePos = favouritePos
        favResponse = WebServiceResponse.getInstance().addToFavourite(dealId, merchantId, outletId,
            favourite, object : ServiceResponseListener {
                override fun serviceResponse(
                    resStatus: Int?, objectRes: Any?,
                    errorMessage: String?
                ) {
                    if (objectRes != null) {
                        val status = (objectRes as AppResponse<*>).status
                        if (status != null) {
                            // Only status 1 flips the stored flag and updates that single row, if
                            // the list still shows the offer there. The server's message is shown
                            // as the toast.
                            if (status == 1) {
                                if (offerModel?.isFavouriteOffer == 1) {
                                    offerModel?.isFavouriteOffer = 0
                                    (activity as DashboardActivity).showToast(mContext, errorMessage!!)
                                } else {
                                    offerModel?.isFavouriteOffer = 1
                                    (activity as DashboardActivity).showToast(mContext, errorMessage!!)
                                }
                                if (offerList.getOrNull(favouritePos) === offerModel) {
                                    offerList[favouritePos] = offerModel!!
                                    offerAdapter.itemUpdate(favouritePos, offerModel!!)
                                }
                            }
                        }
                    }
                    // isServiceRunning is cleared whatever the reply holds, so sub-category taps
                    // work again.
                    isServiceRunning = false
                }
            })
    }

    /**
     * The view tag carries the adapter position. addToFavourite keeps favouritePos and offerModel
     * for this tap's request, so a second tap before the first reply does not change its offer.
     */
    private val favouriteListener = View.OnClickListener { view ->
        favouritePos = view.tag as Int
        offerModel = offerAdapter.getItem(favouritePos)
        isServiceRunning = true
        // The requested value is the opposite of the offer's current flag: a flag of 1 sends 0,
        // and any other value sends 1.
        if (offerModel?.isFavouriteOffer == 1) {
            addToFavourite(offerModel?.iDealID, offerModel?.iBrandID, offerModel?.iOutletID, 0)
        } else {
            addToFavourite(offerModel?.iDealID, offerModel?.iBrandID, offerModel?.iOutletID, 1)
        }
    }

    /**
     * Receives the GPS state after checkGps and records it in the activity's locationEnable. With
     * location on and fine permission granted, it reads the last known location and loads offers
     * from offset 0 when isRefresh is set or the grid is empty. With location off, it unchecks the
     * switch if permission was declined, and otherwise shows the GPS dialog.
     */
    private val locationListener = object : LocationEnableListener {
        override fun enableLocation(isLocationEnable: Boolean, isDeclinePermission: Boolean) {
            (activity as DashboardActivity).locationEnable = isLocationEnable
            if (isLocationEnable) {
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                    val locationClient = LocationServices.getFusedLocationProviderClient(mContext)
                    // lastLocation can complete with null when no fix is known; the else branch
                    // then loads without fresh coordinates.
                    locationClient.lastLocation
                        .addOnSuccessListener(activity as DashboardActivity) { location ->
                            if (location != null) {
                                // Storing the fix lets later paging and refresh calls, which read
                                // Prefs, use the same coordinates.
                                Prefs(mContext).latitude = location.latitude.toString()
                                Prefs(mContext).longitude = location.longitude.toString()
                                if (isRefresh) {
                                    getOfferListing(
                                        location.latitude.toString(), location.longitude.toString(),
                                        Prefs(mContext).countryCode, 0, 20, 3, subCatId, sortBy, true
                                    )
                                } else if (offerList.size <= 0) {
                                    getOfferListing(
                                        location.latitude.toString(), location.longitude.toString(),
                                        Prefs(mContext).countryCode, 0, 20, 3, subCatId, sortBy, true
                                    )
                                }
                            } else {
                                if (isRefresh) {
                                    getOfferListing(
                                        "null", "null",
                                        Prefs(mContext).countryCode, 0, 20, 3, subCatId, sortBy, true
                                    )
                                } else if (offerList.size <= 0) {
                                    getOfferListing(
                                        Prefs(mContext).latitude!!, Prefs(mContext).longitude!!,
                                        Prefs(mContext).countryCode, 0, 20, 3, subCatId, sortBy, true
                                    )
                                }
                            }
                        }
                }
            } else {
                if (isDeclinePermission) {
                    switchFilter.isChecked = false
                } else {
                    // The dialog either asks the activity to enable location or switches to
                    // alphabetic order.
                    gpsDialog = GPSDialog(mContext, gpsListener, alphabetListener)
                    gpsDialog.show()
                }
            }
        }
    }

    /**
     * Asks the activity to turn on location and closes the dialog.
     */
    val gpsListener = View.OnClickListener {
        (activity as DashboardActivity).enableLoc()
        gpsDialog.dismiss()
    }

    /**
     * Choosing alphabetic order clears isPermissionAllow, so setUserVisibleHint keeps alphabetic
     * order without a new location check. Unchecking a checked switch loads that list through its
     * listener.
     */
    val alphabetListener = View.OnClickListener {
        sortBy = "alphabatic"
        (activity as DashboardActivity).isPermissionAllow = false
        switchFilter.isChecked = false
        gpsDialog.dismiss()
    }

    /**
     * Ignored while isServiceRunning is true, that is, while a request is pending or the grid is
     * scrolling. Otherwise it marks only the tapped sub-category, cancels any pending offer
     * request, empties the grid and loads the tapped sub-category from offset 0.
     */
    private val clickListener = object : ItemClickListener {
        override fun onItemClick(pos: Int, obj: Any?) {
            if (!isServiceRunning) {
                for (data in subCatList) {
                    data.isChecked = false
                }
                val model = obj as SubCategoryModel
                model.isChecked = true
                subCatList[pos] = model
                subCatAdapter.notifyDataSetChanged()
                // Set before the request, so a second tap can't start a parallel load; the offer
                // reply clears it.
                isServiceRunning = true
                offerList.clear()
                offerAdapter.notifyDataSetChanged()
                if (offerResponse != null) {
                    if (!offerResponse!!.isCanceled) offerResponse!!.cancel()
                }
                subCatId = model.iSubCategoryID!!.toInt()
                getOfferListing(
                    Prefs(mContext).latitude!!, Prefs(mContext).longitude!!,
                    Prefs(mContext).countryCode, offerList.size, 20, 3, subCatId, sortBy, true
                )
            }
        }
    }

    /**
     * The receivers registered in onCreateView are removed with the view, only if the activity is
     * still attached.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (activity != null) activity!!.unregisterReceiver(receiver)
        if (activity != null) activity!!.unregisterReceiver(receiverLeisure)
    }

    /**
     * Pending sub-category, offer and favourite requests are cancelled.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (response != null) response!!.cancel()
        if (offerResponse != null) offerResponse!!.cancel()
        if (favResponse != null) favResponse!!.cancel()
    }
}
