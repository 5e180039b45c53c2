/*
 * Shows a horizontal row of subcategory tabs above a two-column grid of offers for category 4,
 * both loaded from the web service, with further offer pages requested as the user scrolls. The
 * filter switch picks the sort order. Nearest-outlet sorting first goes through the activity's
 * permission and GPS checks and the fused last known location; alphabetical sorting uses the
 * stored coordinates right away. The receivers, listeners and reply callbacks share state through
 * offerList, subCatId, sortBy, isLoading, isServiceRunning and isRefresh. Each load path clears or
 * extends offerList and then calls getOfferListing, whose reply appends the page and resets the
 * flags.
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
import kotlinx.android.synthetic.main.fragment_category.*
import retrofit2.Call

/**
 * Nearly every path casts activity to DashboardActivity, so any other host fails with a
 * ClassCastException.
 */
class LifestyleFragment : Fragment() {
    internal lateinit var mContext: Context
    /**
     * Holds the tabs from the subcategory reply, which appends to it. Callers clear it first, or
     * load only when it is empty, so tabs are not duplicated.
     */
    private var subCatList = ArrayList<SubCategoryModel>()
    private lateinit var subCatAdapter: SubCategoryAdapter
    private lateinit var offerAdapter: OffersAdapter
    /**
     * The offer whose favourite button was tapped last. addToFavourite takes its own copy of this
     * reference before sending the request.
     */
    private var offerModel: OfferModel? = null
    /**
     * Offers shown in the grid. Its size is the start offset sent for the next page, so clearing
     * it makes the next request start from 0.
     */
    internal var offerList = ArrayList<OfferModel>()
    private var response: Call<AppResponse<ArrayList<SubCategoryModel>>>? = null
    /**
     * When true, getOfferListing skips the full-screen progress, and the location callback reloads
     * from 0 even if offers are already shown. Every offer reply resets it to false.
     */
    internal var isRefresh = false
    /**
     * Stops scroll paging from issuing a second page request while one is running. It is set
     * before a request or location lookup and cleared only by an offer reply.
     */
    private var isLoading = false
    /**
     * TOTAL_RESULT from the last offer reply. Paging stops once offerList.size reaches it, and its
     * starting value of 0 means no page is requested by scrolling before the first reply.
     */
    private var totalCount = 0
    /**
     * Sort key sent with each offer request. It is either "nearest_outlet" or "alphabatic",
     * spelled as the code sends it.
     */
    internal var sortBy = "nearest_outlet"
    /**
     * Subcategory filter sent with every offer request. A tab tap or the RefreshRetails extra sets
     * it, and the RefreshFragment receiver resets it to 0.
     */
    internal var subCatId = 0
    private var offerResponse: Call<AppResponse<ArrayList<OfferModel>>>? = null
    /**
     * Adapter position of the tapped favourite button, read from the view's tag.
     */
    private var favouritePos = 0
    private var favResponse: Call<AppResponse<Int>>? = null
    /**
     * Tab taps are ignored while this is true. It starts true and is set again by dragging or
     * settling, favourite taps and tab taps. It is cleared by an offer reply, a favourite reply or
     * the list coming to rest.
     */
    private var isServiceRunning = true
    /**
     * Created only when locationListener shows the dialog. gpsListener and alphabetListener
     * dismiss it, so they must only be reachable from that dialog.
     */
    internal lateinit var gpsDialog: GPSDialog
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_category, container, false)
        // Both receivers use the activity as context and stay registered until onDestroyView
        // unregisters them.
        mContext = activity as DashboardActivity
        mContext.registerReceiver(receiver, IntentFilter("RefreshFragment"))
        mContext.registerReceiver(receiverRetails, IntentFilter("RefreshRetails"))
        return view
    }

    /**
     * Reloads the tabs with isRefresh true. The category reply then checks the tab whose id equals
     * the SubCategoryId extra (0 if the extra is absent) and loads its offers from 0.
     */
    private val receiverRetails: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            subCatId = intent?.getIntExtra("SubCategoryId",0)!!
            subCatList.clear()
            getLifestyleCategoryList(Prefs(mContext).countryCode, 4, true)
        }
    }

    /**
     * Reloads the tabs without preselecting one, so the first tab ends up checked. It then brings
     * the switch into line with the activity's locationEnable and reloads the offers.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            subCatList.clear()
            getLifestyleCategoryList(Prefs(mContext).countryCode, 4, false)
            // This runs after the tab request is sent but before the offer reloads below, so those
            // reloads filter with subcategory 0.
            subCatId = 0
            // A switch that changes reloads through its checked-change listener; only an
            // unchanged switch reloads here, so the offers are fetched once.
            if (switchFilter.isChecked != (activity as DashboardActivity).locationEnable)
                switchFilter.isChecked = (activity as DashboardActivity).locationEnable
            else if(switchFilter.isChecked){
                sortBy = "nearest_outlet"
                offerList.clear()
                offerAdapter.notifyDataSetChanged()
                // Paging stays blocked while the list is empty and the location lookup is pending.
                // Only the offer reply that follows clears this flag.
                isLoading = true
                checkUserCurrentLocation()
                // The switch stays disabled until the offer reply re-enables it, so it cannot be
                // toggled again while a load runs.
                switchFilter.isEnabled = false
            }
            else {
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
                    4,
                    subCatId,
                    sortBy,
                    true
                )
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setSubCatAdapter()
        setOffersAdapter()
        // The adapters exist before the first load so that reply callbacks can notify them.
        // subCatList is a field and outlives the view, so a recreated view keeps its tabs and only
        // an empty list triggers a request.
        if (subCatList.size <= 0) getLifestyleCategoryList(Prefs(mContext).countryCode, 4, false)

        // Turning the switch off loads alphabetically at once from the stored coordinates. Turning
        // it on starts the permission and location chain, and locationListener requests the
        // offers.
        switchFilter.setOnCheckedChangeListener { _, isChecked ->
            if (!isChecked) {
                sortBy = "alphabatic"
                offerList.clear()
                offerAdapter.notifyDataSetChanged()
                switchFilter.isEnabled = false
                // offerList was just cleared, so the start offset here is 0.
                getOfferListing(
                    Prefs(mContext).latitude!!,
                    Prefs(mContext).longitude!!,
                    Prefs(mContext).countryCode,
                    offerList.size,
                    20,
                    4,
                    subCatId,
                    sortBy,
                    true
                ) //show progress
            } else {
                sortBy = "nearest_outlet"
                offerList.clear()
                offerAdapter.notifyDataSetChanged()
                isLoading = true
                checkUserCurrentLocation()
                switchFilter.isEnabled = false
            }
        }

        tvRefresh.setOnClickListener {
            // Requests the next page from the current list size with category 4 and shows
            // progress.
            getOfferListing(
                Prefs(mContext).latitude!!,
                Prefs(mContext).longitude!!,
                Prefs(mContext).countryCode,
                offerList.size,
                20,
                4,
                subCatId,
                sortBy,
                true
            ) //show progress
        }


        // Hands a fixed help message to the activity's contact check.
        tvHelp.setOnClickListener {
            (activity as DashboardActivity).checkContactAddedOrNot(
                mContext,
                "Hi, I need help with the TravellerPass app."
            )
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // The pager can mark a page visible before the page is attached and its view created.
        if (isVisibleToUser && view != null) {
            // With permission granted, the location chain runs again and reloads only if the list
            // is empty or a refresh is pending. Without it, the switch is forced off. That fires
            // the alphabetical reload only if the switch was on, because setting an unchanged
            // value does not call the listener.
            if ((activity as DashboardActivity).isPermissionAllow) {
                checkUserCurrentLocation()
            } else {
                sortBy = "alphabatic"
                switchFilter.isChecked = false
            }
        }
    }


    private fun setOffersAdapter() {
        // A two-column grid, so a full-width banner uses span 2 and a regular offer uses span 1.
        val layoutManager = WrapContentLayoutManager(mContext, 2)
        offersRecycler.layoutManager = layoutManager
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // Banner items span the full row, grid items take one column
            override fun getSpanSize(position: Int) = when (offerAdapter.getItemViewType(position)) {
                0 -> 2
                1 -> 1
                else -> -1
            }
        }
        // favouriteListener and clickListener are property initializers, so they are already set
        // when onViewCreated calls these setup methods.
        offerAdapter = OffersAdapter(mContext, offerList, true, favouriteListener)
        offersRecycler.adapter = offerAdapter


        offersRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            // While the list is dragged or settling, isServiceRunning stays true, so clickListener
            // ignores tab taps until scrolling comes to rest.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                when (newState) {
                    RecyclerView.SCROLL_STATE_DRAGGING -> {
                        isServiceRunning = true
                    }
                    RecyclerView.SCROLL_STATE_SETTLING -> isServiceRunning = true
                    RecyclerView.SCROLL_STATE_IDLE -> isServiceRunning = false
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

                // Fires when the last item is visible. For example, with 20 items, a first visible
                // position of 14 and 6 visible children, 14 + 6 >= 20 triggers. If totalCount is
                // 45, the next page then starts at offset 20.
                if (visibleItemCount + firstVisibleItemPosition >= totalItemCount && !isLoading) {
                    isLoading = true
                    if (offerList.size < totalCount) {
                        showProgressFooter()
                        switchFilter.isEnabled = false
                        // Passes isProgress false, so the footer spinner shows instead of the
                        // full-screen progress, and the reply scrolls toward the end of the list
                        // instead of the top.
                        getOfferListing(
                            Prefs(mContext).latitude!!,
                            Prefs(mContext).longitude!!,
                            Prefs(mContext).countryCode,
                            offerList.size,
                            20,
                            4,
                            subCatId,
                            sortBy,
                            false
                        )
                    } else hideProgressFooter()

                }
            }
        })
    }

    /**
     * The tapped view's tag must hold its adapter position as an Int. The current flag decides the
     * request: an offer marked 1 is sent 0 to remove it, and any other value is sent 1 to add it.
     * Tab taps stay blocked until the favourite reply arrives.
     */
    private val favouriteListener = View.OnClickListener {
        favouritePos = it?.tag as Int
        offerModel = offerAdapter.getItem(favouritePos)
        isServiceRunning = true
        if (offerModel?.isFavouriteOffer == 1) {
            addToFavourite(offerModel?.iDealID,offerModel?.iBrandID,offerModel?.iOutletID,0)
        } else {
            addToFavourite(offerModel?.iDealID,offerModel?.iBrandID,offerModel?.iOutletID,1)
        }
    }

    private fun setSubCatAdapter() {
        // The tabs scroll horizontally in a single row.
        val layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
        subCatRecycler.layoutManager = layoutManager
        subCatAdapter = SubCategoryAdapter(mContext, subCatList, clickListener)
        subCatRecycler.adapter = subCatAdapter
    }

    /**
     * Keeps a single selection: every tab is unchecked, then the tapped one is checked. Taps are
     * ignored while a request or scroll is in progress.
     */
    private val clickListener = object : ItemClickListener {
        override fun onItemClick(position: Int, obj: Any?) {
            if (!isServiceRunning) {
                for(model in subCatList){
                    model.isChecked = false
                }
                val subCatModel = obj as SubCategoryModel
                subCatModel.isChecked = true
                subCatList[position] = subCatModel
                subCatAdapter.notifyDataSetChanged()
                isServiceRunning = true
                offerList.clear()
                offerAdapter.notifyDataSetChanged()
                // Cancels a page still running for the previous tab, so that page is not appended
                // after the list was cleared.
                if (offerResponse?.isCanceled == false)
                    offerResponse?.cancel()
                subCatId = subCatModel.iSubCategoryID?.toInt()!!
                getOfferListing(
                    Prefs(mContext).latitude!!,
                    Prefs(mContext).longitude!!,
                    Prefs(mContext).countryCode,
                    offerList.size,
                    20,
                    4,
                    subCatId,
                    sortBy,
                    true
                ) //show progress
            }
        }
    }



    /**
     * Asks the activity for both location permissions.
     */
    private fun checkUserCurrentLocation() {
        (activity as DashboardActivity).checkPermission(
            mContext, object : RuntimePermissionStatus {
                // locationListener is registered with the activity before checkGps runs, so it is
                // in place when the GPS state is reported.
                override fun permissionAccept() {
                    (activity as DashboardActivity).locationEnableListener(locationListener)
                    (activity as DashboardActivity).checkGps()
                    (activity as DashboardActivity).isPermissionAllow = true

                }

                // Turning the switch off triggers the alphabetical reload through its listener,
                // but only if the switch was on.
                override fun permissionDenied() {
                    (activity as DashboardActivity).isPermissionAllow = false
                    switchFilter.isChecked = false
                }

                override fun permissionDecline() {
                    (activity as DashboardActivity).isPermissionAllow = false
                    switchFilter.isChecked = false
                }

            }, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
        )
    }

    private val locationListener = object : LocationEnableListener {
        // Saves the GPS state on the activity, which the RefreshFragment receiver later compares
        // with the switch. With GPS on and fine location granted, the last known location decides
        // the coordinates for the first page.
        override fun enableLocation(isLocationEnable: Boolean, isDeclinePermission: Boolean) {
            (activity as DashboardActivity).locationEnable = isLocationEnable
            if (isLocationEnable) {
                if (ContextCompat.checkSelfPermission(
                        mContext,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    val fusedLocationProviderClient =
                        LocationServices.getFusedLocationProviderClient(mContext)

                    fusedLocationProviderClient.lastLocation
                        .addOnSuccessListener(
                            (activity as DashboardActivity),
                            OnSuccessListener<Location?> { location ->
                                if (location != null) {
                                    // Saves the coordinates, so later pages and alphabetical loads
                                    // that read Prefs use this position.
                                    Prefs(mContext).latitude = location.latitude.toString()
                                    Prefs(mContext).longitude = location.longitude.toString()
                                    // A refresh reloads from start 0 with category 4. Otherwise
                                    // offers are fetched only when the list is empty, so an
                                    // existing list is not appended to twice.
                                    if (isRefresh) {
                                        getOfferListing(
                                            location.latitude.toString(),
                                            location.longitude.toString(),
                                            Prefs(mContext).countryCode,
                                            0,
                                            20,
                                            4,
                                            subCatId,
                                            sortBy,
                                            true
                                        ) //show progress
                                    } else {
                                        if (offerList.size <= 0) {
                                            getOfferListing(
                                                location.latitude.toString(),
                                                location.longitude.toString(),
                                                Prefs(mContext).countryCode,
                                                0,
                                                20,
                                                4,
                                                subCatId,
                                                sortBy,
                                                true
                                            ) //show progress
                                        }
                                    }
                                } else {
                                    // With no last known location, a refresh sends the literal
                                    // text "null" for both coordinates. A normal load falls back
                                    // to the stored coordinates, again only when the list is
                                    // empty.
                                    if (isRefresh) {
                                        getOfferListing(
                                            "null",
                                            "null",
                                            Prefs(mContext).countryCode,
                                            0,
                                            20,
                                            4,
                                            subCatId,
                                            sortBy,
                                            true
                                        )
                                    } else {
                                        if (offerList.size <= 0) {
                                            getOfferListing(
                                                Prefs(mContext).latitude!!,
                                                Prefs(mContext).longitude!!,
                                                Prefs(
                                                    mContext
                                                ).countryCode, 0, 20, 4, subCatId, sortBy, true
                                            ) //show progress
                                        }
                                    }
                                }

                            })

                }
            } else {
                // GPS is off. If the user declined, the switch turns off, which reloads
                // alphabetically through its listener. Otherwise a dialog offers to turn GPS on or
                // to sort alphabetically instead.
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
     * Asks the activity to turn location on and closes the dialog. gpsDialog must already be set,
     * which happens only when the dialog is shown.
     */
    internal val gpsListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            (activity as DashboardActivity).enableLoc()
            gpsDialog.dismiss()
        }
    }

    /**
     * Clears the activity's permission flag, so setUserVisibleHint no longer starts the location
     * chain. It then turns the switch off, which reloads alphabetically if the switch was on.
     */
    internal val alphabetListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            sortBy = "alphabatic"
            (activity as DashboardActivity).isPermissionAllow = false
            switchFilter.isChecked = false
            gpsDialog.dismiss()
        }
    }

    /**
     * The full-screen spinner replaces the grid and both empty-state panels.
     */
    private fun showProgress() {
        llProgress.visibility = View.VISIBLE
        llNoInternet.visibility = View.GONE
        llNoOutlet.visibility = View.GONE
        offersRecycler.visibility = View.GONE
    }

    /**
     * Hides the grid too. The reply callback then shows either the grid or the no-outlet panel,
     * depending on whether any offers are loaded.
     */
    private fun hideProgress() {
        llProgress.visibility = View.GONE
        llNoInternet.visibility = View.GONE
        llNoOutlet.visibility = View.GONE
        offersRecycler.visibility = View.GONE
    }

    private fun showProgressFooter() {
        // The footer spinner sits inside the grid, so the loaded offers stay visible while the
        // next page loads.
        offerAdapter.showProgressView()
    }

    private fun hideProgressFooter() {
        offerAdapter.hideProgressBar()
    }

    //get the list category
    private fun getLifestyleCategoryList(
        countryId: Int,
        categoryId: Int,
        isRefresh: Boolean
    ) {

        // Offline, no request is sent. The grid is hidden behind the no-internet panel, and the
        // tab list stays as the caller left it. The isRefresh parameter hides the field of the
        // same name inside this method.
        if (!(activity as DashboardActivity).isNetworkAvailable(mContext)) {
            offersRecycler.visibility = View.GONE
            llNoInternet.visibility = View.VISIBLE
            return
        }
        // The call is kept so that onDestroy can cancel it.
        response = WebServiceResponse.getInstance().getSubcategoryList(
            countryId, categoryId,
            object : ServiceResponseListener {
                override fun serviceResponse(
                    resStatus: Int?,
                    objectRes: Any?,
                    errorMessage: String?
                ) {

                    if (objectRes != null) {
                        val subCatResponse =
                            objectRes as AppResponse<ArrayList<SubCategoryModel>>
                        if (subCatResponse.DATA != null) {
                            // A reply with exactly one subcategory shows the coming-soon panel and
                            // leaves the tabs unchanged.
                            if (subCatResponse.DATA!!.size == 1) {
                                llComingSoon.visibility = View.VISIBLE
                            } else {
                                subCatList.addAll(subCatResponse.DATA!!)
                                var count = 0
                                // With isRefresh set, the first tab whose id equals subCatId is
                                // checked, any running offer call is cancelled, and offers reload
                                // from 0. count is incremented before the match, so a match at
                                // index 2 scrolls the tabs to position 3. If no id matches,
                                // nothing is checked and no offers load.
                                if (isRefresh) {
                                    for (model in subCatList) {
                                        count++
                                        if (model.iSubCategoryID?.toInt() == subCatId) {
                                            model.isChecked = true
                                            offerResponse?.cancel()
                                            offerList.clear()
                                            isServiceRunning = true
                                            getOfferListing(
                                                Prefs(mContext).latitude!!,
                                                Prefs(mContext).longitude!!,
                                                Prefs(mContext).countryCode,
                                                0,
                                                20,
                                                4,
                                                subCatId,
                                                sortBy,
                                                true
                                            )
                                            subCatRecycler.scrollToPosition(count)
                                            break
                                        }
                                    }
                                }else if (subCatList.size > 0) {
                                    // Without a refresh, only the first tab is marked. subCatId is
                                    // not changed here, and loading the offers is left to the
                                    // receiver or the location chain.
                                    val model = subCatList[0] //set first tab as selected
                                    model.isChecked = true
                                    subCatList[0] = model

                                }
                                subCatAdapter.notifyDataSetChanged()
                            }
                        }
                    }
                }
            })
    }

    //get the offer list
    internal fun getOfferListing(
        latitude: String,
        longitude: String,
        countryId: Int,
        start: Int,
        limit: Int,
        categoryId: Int,
        subCategoryId: Int,
        sortBy: String,
        isProgress: Boolean
    ) {

        // Offline, no request is sent, and the no-internet panel replaces the grid and the
        // progress.
        if (!(activity as DashboardActivity).isNetworkAvailable(mContext)) {
            hideProgress()
            llNoInternet.visibility = View.VISIBLE
            return
        }
        // The full-screen progress shows only for a fresh load that is not a refresh. Scroll pages
        // use the footer instead.
        if (isProgress && !isRefresh) showProgress()
        // This is the most recent offer call, which tab taps, category refreshes and onDestroy
        // cancel.
        offerResponse =  WebServiceResponse.getInstance().getOfferListing(
            latitude, longitude, countryId, start, limit,
            categoryId, subCategoryId, sortBy, object : ServiceResponseListener {
                override fun serviceResponse(
                    resStatus: Int?,
                    objectRes: Any?,
                    errorMessage: String?
                ) {
                    // A reply that arrives after the fragment is detached touches no views or
                    // fields.
                    if (isAdded) {
                        switchFilter.isEnabled = true
                        isServiceRunning = false
                        hideProgress()
                        hideProgressFooter()
                        // Any reply ends the load, so a failed or empty page can be requested again.
                        isLoading = false
                        isRefresh = false
                        if (objectRes != null) {
                            val getOfferResponse =
                                objectRes as AppResponse<ArrayList<OfferModel>>
                            if (getOfferResponse.DATA != null) {
                                // Appends the page rather than replacing it. The header shows the
                                // server's total, not the loaded count: after a first page of 20
                                // with TOTAL_RESULT 45, it reads "45 outlets".
                                offerList.addAll(getOfferResponse.DATA!!)
                                totalCount = getOfferResponse.TOTAL_RESULT!!
                                tvOutlets.visibility = View.VISIBLE
                                tvOutlets.text =
                                    "${getOfferResponse.TOTAL_RESULT} outlets"
                                if (offerList.size > 0) {
                                    offersRecycler.visibility = View.VISIBLE
                                    // A fresh load jumps to the top. A scroll page moves toward
                                    // the end of the list instead.
                                    if (!isProgress) {
                                        offersRecycler.layoutManager?.scrollToPosition(
                                            offerList.size + 1
                                        )
                                    } else {
                                        offersRecycler.layoutManager?.scrollToPosition(
                                            0
                                        )
                                    }
                                    // Only the new rows are announced. For example, after 20 rows
                                    // are added to reach 40, the inserted range starts at 20 and
                                    // has 20 items.
                                    offerAdapter.notifyItemRangeInserted(offerList.size - getOfferResponse.DATA!!.size, getOfferResponse.DATA!!.size)
                                } else {
                                    tvOutlets.visibility = View.INVISIBLE
                                    llNoOutlet.visibility = View.VISIBLE
                                }

                            } else {
                                // With no data in the reply, the existing offers stay visible, or
                                // the no-outlet panel shows if there are none.
                                if (offerList.size > 0) {
                                    offersRecycler.visibility = View.VISIBLE
                                } else {
                                    tvOutlets.visibility = View.INVISIBLE
                                    llNoOutlet.visibility = View.VISIBLE
                                }
                            }
                        } else {
                            if (offerList.size > 0) {
                                offersRecycler.visibility = View.VISIBLE
                            } else {
                                tvOutlets.visibility = View.INVISIBLE
                                llNoOutlet.visibility = View.VISIBLE
                            }
                        }
                    }
                }
            })
    }

        //add to favourite deal
        private fun addToFavourite(
            iDealId: String?,
            iBrandID: String?,
            iOutletId: String?,
            isFavourite: Int
        ) {
            // Offline, the user only sees a toast and no request is sent.
            if (!(activity as DashboardActivity).isNetworkAvailable(mContext)) {
                (activity as DashboardActivity).showToast(
                    mContext, mContext.getString(
                        R.string.check_internet
                    )
                )
                return
            }
            // The reply applies to the offer of this tap, not to one tapped after it.
            val offerModel = offerModel
            val favouritePos = favouritePos
            // The call is kept so that onDestroy can cancel it.
            favResponse = WebServiceResponse.getInstance().addToFavourite(
                iDealId,
                iBrandID,
                iOutletId,
                isFavourite,
                object : ServiceResponseListener {
                    override fun serviceResponse(
                        resStatus: Int?,
                        objectRes: Any?,
                        errorMessage: String?
                    ) {
                        if (objectRes != null) {
                            val response = objectRes as AppResponse<*>
                            // Only a reply with status 1 changes the local flag. Both branches
                            // show the message the reply carries.
                            if (response.status == 1) {
                                // The local flag flips only after the server returns status 1.
                                // offerModel and favouritePos refer to the item tapped for this
                                // request.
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
                                // Writes the updated model back and refreshes only that row, if the
                                // list still shows the item there.
                                if (offerList.getOrNull(favouritePos) === offerModel) {
                                    offerList[favouritePos] = offerModel!!
                                    offerAdapter.itemUpdate(favouritePos, offerModel!!)
                                }
                            }
                        }
                        // Runs for every reply, including a failed one, so tab taps work again
                        // afterwards.
                        isServiceRunning = false
                    }
                })
        }


    /**
     * Removes the receivers registered in onCreateView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // Uses the activity, the same context the receivers were registered on in onCreateView.
        activity?.unregisterReceiver(receiver)
        activity?.unregisterReceiver(receiverRetails)
    }

    /**
     * Cancels pending category, offer and favourite requests.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Each field holds only the latest call of its kind. An earlier call that a newer request
        // replaced is not cancelled here.
        response?.cancel()
        offerResponse?.cancel()
        favResponse?.cancel()
    }
}
