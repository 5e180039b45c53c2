/*
 * Shows a horizontal list of dining subcategories above a paged two-column grid of offers, loaded
 * through WebServiceResponse, and lets the user mark offers as favourites. onCreateView registers
 * two broadcast receivers, and onViewCreated builds both adapters and loads the subcategories.
 * switchFilter picks the sort: "nearest_outlet" goes through the permission check, the GPS check
 * and the last known location before loading, while "alphabatic" loads at once with the stored
 * coordinates. Every offer load goes through getOfferListing, which fills offerList, the same list
 * the adapter reads. The list's size is the offset for the next page. The flags isLoading,
 * isRefresh and isServiceRunning decide when pages, reloads and subcategory taps may start.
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

class DiningFragment : Fragment() {
    /**
     * Holds the latest subcategory call so onDestroy can cancel it; each new fetch replaces it, so
     * only the newest call is cancelled.
     */
    private var response: Call<AppResponse<ArrayList<SubCategoryModel>>>? = null
    /**
     * Holds the latest offer call; it is cancelled before a new subcategory's offers are requested
     * and again in onDestroy.
     */
    private var offerResponse: Call<AppResponse<ArrayList<OfferModel>>>? = null
    private lateinit var subCatAdapter: SubCategoryAdapter
    private lateinit var offerAdapter: OffersAdapter
    /**
     * SubCategoryAdapter reads this same list. getDiningCategoryList appends to it, so callers
     * clear it before fetching to keep entries from doubling.
     */
    private var subCatList: ArrayList<SubCategoryModel> = ArrayList()
    lateinit var mContext: Context
    /**
     * OffersAdapter reads this same list, so changes need an adapter notify. Its size is the start
     * offset for the next page.
     */
    var offerList: ArrayList<OfferModel> = ArrayList()
    /**
     * Either "nearest_outlet" or "alphabatic"; it is sent unchanged as the sort of each offer
     * request.
     */
    var sortBy = "nearest_outlet"
    /**
     * Set true before a page load or a location-driven load and reset on any offer reply; while
     * true, scrolling to the end requests nothing.
     */
    private var isLoading = false
    /**
     * When true, the next offer reply clears offerList before adding its rows, and getOfferListing
     * skips the full-screen progress; that reply sets it back to false.
     */
    var isRefresh = false
    /**
     * TOTAL_RESULT of the last offer reply; paging stops once offerList.size reaches it, e.g. 55
     * rows loaded of 55 requests nothing more.
     */
    private var totalCount = 0
    /**
     * Created only by locationListener when location is off; gpsListener and alphabetListener
     * dismiss it, so they depend on it having been set there first.
     */
    lateinit var gpsDialog: GPSDialog
    private var favResponse: Call<AppResponse<Int>>? = null
    /**
     * Set by favouriteListener before addToFavourite runs; addToFavourite copies it and
     * favouritePos into locals for its reply.
     */
    private var offerModel: OfferModel? = null
    private var favouritePos = 0
    /**
     * Sent as the subcategory of each offer request; set by a chip tap or by the "RefreshDining"
     * extra, and reset to 0 by the "RefreshFragment" receiver.
     */
    var subCatId = 0
    /**
     * Starts true, so subcategory taps are ignored until the first offer reply, a favourite reply
     * or an idle scroll sets it false. Loads, favourite taps and active scrolling set it true
     * again.
     */
    private var isServiceRunning = true

    /**
     * On "RefreshFragment", reloads the subcategories without a refresh, which marks the first
     * chip, and reapplies the activity's locationEnable to the switch.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The category reply appends, so the old entries are removed first.
            subCatList.clear()
            getDiningCategoryList(Prefs(mContext).countryCode, 1, false)
            // The offer reload below uses subcategory 0. The category reply with refresh false
            // marks the first chip checked but leaves subCatId unchanged.
            subCatId = 0
            // A switch that changes reloads through its checked-change listener; only an
            // unchanged switch reloads here, so the offers are fetched once.
            if (switchFilter.isChecked != (activity as DashboardActivity).locationEnable)
                switchFilter.isChecked = (activity as DashboardActivity).locationEnable
            else if (switchFilter.isChecked) {
                sortBy = "nearest_outlet"
                offerList.clear()
                offerAdapter.notifyDataSetChanged()
                // Blocks scroll paging while the location lookup runs; only the offer reply clears
                // it.
                isLoading = true
                checkUserCurrentLocation()
                // The switch stays disabled until an offer reply re-enables it, so it cannot be
                // toggled during the load.
                switchFilter.isEnabled = false
            } else {
                sortBy = "alphabatic"
                offerList.clear()
                offerAdapter.notifyDataSetChanged()
                switchFilter.isEnabled = false
                // Prefs latitude and longitude must already hold values; the !! throws if they are
                // null. The start is offerList.size, which is 0 after the clear.
                getOfferListing(
                    Prefs(mContext).latitude!!,
                    Prefs(mContext).longitude!!, Prefs(mContext).countryCode,
                    offerList.size, 20, 1, subCatId, sortBy, true
                )
            }
        }
    }

    /**
     * On "RefreshDining", selects the subcategory named in the extra: refresh true makes the
     * category reply mark that chip and load its offers.
     */
    private val receiverDining: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // A missing extra gives 0, which then matches no chip, so no offers are loaded; a null
            // intent makes the !! throw.
            subCatId = intent?.getIntExtra("SubCategoryId", 0)!!
            subCatList.clear()
            getDiningCategoryList(Prefs(mContext).countryCode, 1, true)
        }
    }
    /**
     * The view tag carries the adapter position. addToFavourite keeps favouritePos and offerModel
     * for this tap's request, so its response updates the offer tapped.
     */
    private val favouriteListener = View.OnClickListener { view ->
        favouritePos = view?.tag as Int
        // The tag holds the adapter position, and getItem reads that row's offer.
        offerModel = offerAdapter.getItem(favouritePos)
        // Subcategory taps are held off until the favourite reply arrives.
        isServiceRunning = true
        // A null flag or any value other than 1 counts as not favourite and sends 1; a value of 1
        // sends 0, e.g. null→1, 0→1, 1→0.
        if (offerModel?.isFavouriteOffer == null || offerModel?.isFavouriteOffer != 1) {
            addToFavourite(offerModel?.iDealID, offerModel?.iBrandID, offerModel?.iOutletID, 1)
        } else {
            addToFavourite(offerModel?.iDealID, offerModel?.iBrandID, offerModel?.iOutletID, 0)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_category, container, false)
        // The host must be a DashboardActivity, or this cast throws; the fragment relies on the
        // activity's methods throughout.
        mContext = activity as DashboardActivity
        // Both receivers are unregistered in onDestroyView, so any receiver registered here needs a
        // matching unregister there.
        mContext.registerReceiver(receiver, IntentFilter("RefreshFragment"))
        mContext.registerReceiver(receiverDining, IntentFilter("RefreshDining"))
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setSubCatAdapter()
        setOffersAdapter()
        // subCatList is a field, so it survives a recreated view; the new adapter reuses the
        // loaded entries without fetching them again.
        if (subCatList.size <= 0)
            getDiningCategoryList(Prefs(mContext).countryCode, 1, false)

        // Fires only when isChecked actually changes, so setting it to its current value loads
        // nothing.
        switchFilter.setOnCheckedChangeListener { _, isChecked ->
            if (!isChecked) {
                sortBy = "alphabatic"
                offerList.clear()
                offerAdapter.notifyDataSetChanged()
                switchFilter.isEnabled = false
                // Needs stored coordinates even for the alphabetical sort; a null latitude or
                // longitude in Prefs makes the !! throw.
                getOfferListing(
                    Prefs(mContext).latitude!!,
                    Prefs(mContext).longitude!!, Prefs(mContext).countryCode,
                    offerList.size, 20, 1, subCatId, sortBy, true
                )
            } else {
                sortBy = "nearest_outlet"
                offerList.clear()
                offerAdapter.notifyDataSetChanged()
                isLoading = true
                // The offers load only after the permission and GPS checks lead locationListener
                // to a location.
                checkUserCurrentLocation()
                switchFilter.isEnabled = false
            }
        }
        // Reloads from position 0 with the current sort, subcategory and stored coordinates; it
        // does not look up a fresh location.
        tvRefresh.setOnClickListener {
            offerList.clear()
            offerAdapter.notifyDataSetChanged()
            getOfferListing(
                Prefs(mContext).latitude!!,
                Prefs(mContext).longitude!!, Prefs(mContext).countryCode,
                offerList.size, 20, 1, subCatId, sortBy, true
            )
        }

        tvHelp.setOnClickListener {
            val newMessage = "Hi, I need help with the TravellerPass app."
            (activity as DashboardActivity).checkContactAddedOrNot(mContext, newMessage)
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The pager can mark a page visible before the page is attached and its view created.
        if (isVisibleToUser && view != null) {
            // With permission, the location path runs and may end in an offer load or the GPS
            // dialog. Without it, unchecking the switch loads the alphabetical list only if the
            // switch was on, since only a change fires its listener.
            if ((activity as DashboardActivity).isPermissionAllow) {
                checkUserCurrentLocation()
            } else {
                sortBy = "alphabatic"
                switchFilter.isChecked = false
            }
        }
    }

    private fun setOffersAdapter() {
        val layoutManager = WrapContentLayoutManager(mContext, 2)
        offersRecycler.layoutManager = layoutManager
        // Of the 2 columns, view type 1 takes one, so two such rows share a line, and view type 0
        // takes the full width.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return when (offerAdapter.getItemViewType(position)) {
                    1 -> 1
                    0 -> 2
                    else -> -1
                }
            }
        }
        // The adapter holds offerList by reference and favouriteListener for its favourite
        // buttons.
        offerAdapter = OffersAdapter(mContext, offerList, true, favouriteListener)
        offersRecycler.adapter = offerAdapter
        offersRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                when (newState) {
                    // A drag or fling blocks subcategory taps; they are released when scrolling
                    // settles to idle.
                    RecyclerView.SCROLL_STATE_DRAGGING -> isServiceRunning = true
                    RecyclerView.SCROLL_STATE_IDLE -> isServiceRunning = false
                    RecyclerView.SCROLL_STATE_SETTLING -> isServiceRunning = true
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val visibleItemCount: Int = layoutManager.childCount
                val totalItemCount: Int = layoutManager.itemCount
                val firstVisibleItemPosition: Int = layoutManager.findFirstVisibleItemPosition()
                // Reached the last loaded row. isLoading blocks repeat page requests and is
                // cleared when the response arrives. The next page starts at
                // offerList.size with 20 rows; for example, 40 loaded rows request start=40.
                if (visibleItemCount + firstVisibleItemPosition >= totalItemCount) {
                    if (!isLoading) {
                        isLoading = true
                        if (offerList.size < totalCount) {
                            // isProgress false keeps the full-screen progress hidden and makes the
                            // reply scroll toward the end; e.g. 40 of 55 loaded requests 20 from
                            // 40.
                            showProgressFooter()
                            switchFilter.isEnabled = false
                            getOfferListing(
                                Prefs(mContext).latitude!!, Prefs(mContext).longitude!!,
                                Prefs(mContext).countryCode, offerList.size, 20, 1,
                                subCatId, sortBy, false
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
     * Lays the subcategories out horizontally; taps go to clickListener, which is assigned when
     * the fragment is constructed and so exists by now.
     */
    private fun setSubCatAdapter() {
        val linearLayoutManager = LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false)
        subCatRecycler.layoutManager = linearLayoutManager

        subCatAdapter = SubCategoryAdapter(mContext, subCatList, clickListener)
        subCatRecycler.adapter = subCatAdapter
    }

    /**
     * Asks the activity for fine and coarse location. On acceptance, locationListener is
     * registered with the activity before checkGps is called, and isPermissionAllow is set last.
     */
    private fun checkUserCurrentLocation() {
        (activity as DashboardActivity).checkPermission(mContext, object : RuntimePermissionStatus {
            override fun permissionAccept() {
                (activity as DashboardActivity).locationEnableListener(locationListener)
                (activity as DashboardActivity).checkGps()
                (activity as DashboardActivity).isPermissionAllow = true
            }

            override fun permissionDenied() {
                (activity as DashboardActivity).isPermissionAllow = false
                // Unchecking the switch loads the alphabetical list through its listener, but only
                // if the switch was on.
                switchFilter.isChecked = false
            }

            override fun permissionDecline() {
                (activity as DashboardActivity).isPermissionAllow = false
                switchFilter.isChecked = false
            }
        }, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /**
     * Turns the activity's location result into an offer load, or into the GPS dialog, and stores
     * the result on the activity.
     */
    private val locationListener = object : LocationEnableListener {
        override fun enableLocation(isLocationEnable: Boolean, isDeclinePermission: Boolean) {
            (activity as DashboardActivity).locationEnable = isLocationEnable
            if (isLocationEnable) {
                // Only a granted fine-location permission leads to a lookup; with coarse alone,
                // nothing loads here.
                if (ContextCompat.checkSelfPermission(
                        mContext,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(mContext)
                    // The last known location can be null, which the branch below handles.
                    fusedLocationProviderClient.lastLocation
                        .addOnSuccessListener(activity as DashboardActivity) { location ->
                            if (location != null) {
                                // Stores the coordinates in Prefs, where the alphabetical,
                                // refresh, paging and subcategory loads read them later.
                                Prefs(mContext).latitude = location.latitude.toString()
                                Prefs(mContext).longitude = location.longitude.toString()
                                // With isRefresh, the list always reloads from 0; otherwise it
                                // loads only when offerList is empty, so a list already shown is
                                // not replaced.
                                if (isRefresh)
                                    getOfferListing(
                                        location.latitude.toString(),
                                        location.longitude.toString(),
                                        Prefs(mContext).countryCode, 0, 20, 1, subCatId, sortBy, true
                                    )
                                else {
                                    if (offerList.size <= 0) {
                                        getOfferListing(
                                            location.latitude.toString(),
                                            location.longitude.toString(),
                                            Prefs(mContext).countryCode, 0, 20, 1, subCatId, sortBy, true
                                        )
                                    }
                                }
                            } else {
                                // With no location and isRefresh set, the literal strings "null"
                                // are sent as coordinates.
                                if (isRefresh)
                                    getOfferListing(
                                        "null", "null",
                                        Prefs(mContext).countryCode, 0, 20, 1, subCatId, sortBy, true
                                    )
                                else {
                                    // Otherwise the coordinates last stored in Prefs are used; the
                                    // !! throws if none were ever stored.
                                    if (offerList.size <= 0)
                                        getOfferListing(
                                            Prefs(mContext).latitude!!,
                                            Prefs(mContext).longitude!!, Prefs(mContext).countryCode,
                                            0, 20, 1, subCatId, sortBy, true
                                        )
                                }
                            }
                        }
                }
            } else {
                // Location is off. A declined permission just turns the switch off; otherwise the
                // dialog offers enabling location or switching to the alphabetical sort.
                if (isDeclinePermission)
                    switchFilter.isChecked = false
                else {
                    gpsDialog = GPSDialog(mContext, gpsListener, alphabetListener)
                    gpsDialog.show()
                }
            }
        }
    }

    private val gpsListener = View.OnClickListener {
        (activity as DashboardActivity).enableLoc()
        gpsDialog.dismiss()
    }

    private val alphabetListener = View.OnClickListener {
        sortBy = "alphabatic"
        (activity as DashboardActivity).isPermissionAllow = false
        // If the switch was on, its listener loads the alphabetical list.
        switchFilter.isChecked = false
        gpsDialog.dismiss()
    }

    /**
     * Leaves only the progress layout visible.
     */
    private fun showProgress() {
        llProgress.visibility = View.VISIBLE
        llNoInternet.visibility = View.GONE
        llNoOutlet.visibility = View.GONE
        offersRecycler.visibility = View.GONE
    }

    /**
     * Hides all four views, including the list; callers then show the list or llNoOutlet,
     * depending on the result.
     */
    private fun hideProgress() {
        llProgress.visibility = View.GONE
        llNoInternet.visibility = View.GONE
        llNoOutlet.visibility = View.GONE
        offersRecycler.visibility = View.GONE
    }

    private fun showProgressFooter() {
        // The footer row is drawn by the adapter itself.
        offerAdapter.showProgressView()
    }

    private fun hideProgressFooter() {
        offerAdapter.hideProgressBar()
    }

    /**
     * When offline, the no-internet layout is shown and nothing is requested. A null reply object
     * leaves the list untouched and shows nothing.
     */
    private fun getDiningCategoryList(countryId: Int, categoryId: Int, refresh: Boolean) {
        if (!(activity as DashboardActivity).isNetworkAvailable(mContext)) {
            offersRecycler.visibility = View.GONE
            llNoInternet.visibility = View.VISIBLE
        } else {
            response = WebServiceResponse.getInstance().getSubcategoryList(countryId, categoryId,
                object : ServiceResponseListener {
                    override fun serviceResponse(resStatus: Int?, objectRes: Any?, errorMessage: String?) {
                        if (objectRes != null) {
                            val model = objectRes as AppResponse<*>
                            if (model.DATA != null) {
                                // A reply holding exactly one subcategory shows llComingSoon and
                                // returns before adding it, so the list stays empty and no chip is
                                // marked.
                                if ((model.DATA as ArrayList<*>).size == 1) {
                                    llComingSoon?.visibility = View.VISIBLE
                                    return
                                }
                                subCatList.addAll(model.DATA as ArrayList<SubCategoryModel>)
                                if (refresh) {

                                    // i is incremented before the id is compared, so a match at
                                    // index 2 scrolls to position 3.
                                    var i = 0
                                    for (subCat in subCatList) {
                                        i++
                                        if (subCat.iSubCategoryID?.toInt() == subCatId) {
                                            subCat.isChecked = true
                                            // The pending offer call is cancelled before the list
                                            // is cleared and the matched subcategory's first page
                                            // is requested.
                                            offerResponse?.cancel()
                                            offerList.clear()
                                            isServiceRunning = true
                                            getOfferListing(
                                                Prefs(mContext).latitude!!,
                                                Prefs(mContext).longitude!!,
                                                Prefs(mContext).countryCode,
                                                0,
                                                20,
                                                1,
                                                subCatId,
                                                sortBy,
                                                true
                                            )

                                            subCatRecycler.scrollToPosition(i)
                                            break
                                        }
                                    }
                                } else if (subCatList.size > 0) {
                                    // Without a refresh, the first subcategory, if the list has
                                    // one, becomes the selected one.
                                    subCatList[0].isChecked = true
                                }

                                // Redraws the whole strip, including the chip marked checked
                                // above.
                                subCatAdapter.notifyDataSetChanged()
                            }
                        }
                    }
                })
        }
    }

    /**
     * Every offer load goes through here. isProgress true means a first page: it shows the full
     * progress unless isRefresh is set, and it scrolls to the top. isProgress false means a next
     * page that scrolls down.
     */
    fun getOfferListing(
        latitude: String, longitude: String, countryId: Int,
        start: Int, limit: Int, categoryId: Int, subCategoryId: Int, sortBy: String, isProgress: Boolean
    ) {

        // When offline, nothing is requested; the progress is hidden and the no-internet layout is
        // shown.
        if (!(activity as DashboardActivity).isNetworkAvailable(mContext)) {
            hideProgress()
            llNoInternet.visibility = View.VISIBLE
        } else {
            if (isProgress && !isRefresh)
                showProgress()
            offerResponse = WebServiceResponse.getInstance().getOfferListing(
                latitude, longitude, countryId, start, limit, categoryId,
                subCategoryId, sortBy, object : ServiceResponseListener {
                    override fun serviceResponse(resStatus: Int?, objectRes: Any?, errorMessage: String?) {
                        // A reply that arrives after the fragment is detached returns before
                        // touching any view.
                        if (!isAdded)
                            return
                        // The synthetic view lookup yields null once the view is gone, hence the
                        // check.
                        if (switchFilter != null) {
                            switchFilter.isEnabled = true
                        }
                        hideProgress()
                        hideProgressFooter()
                        // Any reply ends the load, so a failed or empty page can be requested again.
                        isLoading = false
                        // On a refresh, the old rows are dropped just before the reply's rows are
                        // added, so the list is replaced rather than extended.
                        if (isRefresh) {
                            offerList.clear()
                            isRefresh = false
                        }
                        if (objectRes != null) {
                            val model = objectRes as AppResponse<*>
                            if (model.DATA != null) {
                                // TOTAL_RESULT must be present whenever DATA is; the !! throws
                                // otherwise.
                                totalCount = model.TOTAL_RESULT!!
                                tvOutlets.visibility = View.VISIBLE
                                tvOutlets.text = "${model.TOTAL_RESULT} outlets"
                                offerList.addAll(model.DATA as ArrayList<OfferModel>)
                                if (offerList.size > 0) {
                                    offersRecycler.visibility = View.VISIBLE
                                    if (!isProgress) { // scroll down
                                        // Scrolls past the last row so the page just added comes
                                        // into view.
                                        offersRecycler.layoutManager?.scrollToPosition(offerList.size + 1)
                                    } else { // scroll top
                                        offersRecycler.layoutManager?.scrollToPosition(0)
                                    }
                                    // Notifies only the rows this response appended.
                                    offerAdapter.notifyItemRangeInserted(offerList.size - (model.DATA as ArrayList<*>).size, (model.DATA as ArrayList<*>).size)
                                } else {
                                    tvOutlets.visibility = View.INVISIBLE
                                    llNoOutlet.visibility = View.VISIBLE
                                }
                            } else {
                                if (offerList.size > 0) {
                                    offersRecycler.visibility = View.VISIBLE
                                } else {
                                    tvOutlets.visibility = View.INVISIBLE
                                    llNoOutlet.visibility = View.VISIBLE
                                }
                            }
                            // Releases subcategory taps once an offer reply has been handled.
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
    }

    /**
     * Taps are ignored while isServiceRunning is true; e.g. a tap during a load or a fling does
     * nothing, and the user must tap again afterwards.
     */
    private val clickListener: ItemClickListener = object : ItemClickListener {
        override fun onItemClick(position: Int, `object`: Any?) {
            if (!isServiceRunning) {
                for (subCat in subCatList) {
                    subCat.isChecked = false
                }
                val model: SubCategoryModel = `object` as SubCategoryModel
                model.isChecked = true
                // The tapped entry is written back at its position after every chip has been
                // unchecked, so only one chip stays checked.
                subCatList[position] = model
                subCatAdapter.notifyDataSetChanged()
                isServiceRunning = true
                // The id is converted with toInt; a null id makes the !! throw.
                subCatId = model.iSubCategoryID?.toInt()!!
                offerList.clear()
                offerAdapter.notifyDataSetChanged()
                // The previous offer call is cancelled before the new subcategory's first page is
                // requested.
                if (offerResponse != null && !offerResponse!!.isCanceled) {
                    offerResponse!!.cancel()
                }
                getOfferListing(
                    Prefs(mContext).latitude!!,
                    Prefs(mContext).longitude!!, Prefs(mContext).countryCode,
                    0, 20, 1, subCatId, sortBy, true
                )
            }
        }
    }

    /**
     * When offline, only a toast is shown and no request is made.
     */
    private fun addToFavourite(dealId: String?, merchantId: String?, outletId: String?, favourite: Int) {

        if (!(activity as DashboardActivity).isNetworkAvailable(mContext)) {
            (activity as DashboardActivity).showToast(mContext, mContext.getString(R.string.check_internet))
        } else {
            // The reply applies to the offer of this tap, not to one tapped after it.
            val offerModel = offerModel
            val favouritePos = favouritePos
            // Only the latest call is kept, so only it can be cancelled in onDestroy.
            favResponse = WebServiceResponse.getInstance().addToFavourite(
                dealId, merchantId, outletId, favourite,
                object : ServiceResponseListener {
                    override fun serviceResponse(resStatus: Int?, objectRes: Any?, errorMessage: String?) {
                        if (objectRes != null) {
                            val model = objectRes as AppResponse<*>
                            // Status 1 means success: the local flag of the captured offer is
                            // flipped, and the reply's message text is shown as a toast; the !!
                            // throws if that message is null.
                            if (model.status != null && model.status == 1) {
                                if (offerModel?.isFavouriteOffer == null || offerModel?.isFavouriteOffer != 1) {
                                    offerModel?.isFavouriteOffer = 1
                                    (activity as DashboardActivity).showToast(mContext, errorMessage!!)
                                } else {
                                    offerModel?.isFavouriteOffer = 0
                                    (activity as DashboardActivity).showToast(mContext, errorMessage!!)
                                }
                                // Only a row still showing this offer is updated; the list may
                                // have been reloaded since the tap.
                                if (offerList.getOrNull(favouritePos) === offerModel) {
                                    // The same object is written back so the adapter redraws that
                                    // single row.
                                    offerList[favouritePos] = offerModel!!
                                    offerAdapter.itemUpdate(favouritePos, offerModel!!)
                                }
                            }
                        }
                        // Any reply, successful or not, releases subcategory taps.
                        isServiceRunning = false
                    }

                }
            )
        }
    }

    /**
     * The receivers registered in onCreateView are unregistered with the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // activity can be null here, in which case the unregister calls are skipped.
        activity?.unregisterReceiver(receiver)
        activity?.unregisterReceiver(receiverDining)
    }

    /**
     * Pending category, offer and favourite calls are cancelled.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Each field holds only the most recent call of its kind, so older calls are not
        // cancelled.
        if (response != null) {
            response!!.cancel()
        }
        if (offerResponse != null) {
            offerResponse!!.cancel()
        }
        if (favResponse != null) {
            favResponse!!.cancel()
        }
    }
}
