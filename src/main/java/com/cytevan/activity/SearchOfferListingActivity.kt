/*
 * Shows a two-column, paged grid of offers loaded from one of two server lists: a search by offer
 * and keyword, or a group listing when the screen is opened with FromHome set. The intent extras
 * fix which list and filters apply when the screen starts. A switch then picks nearest-outlet or
 * alphabatical order, and each change empties offerList and reloads from offset 0. The
 * nearest-outlet path goes through the location permission and LocationListener, which stores the
 * device's last position in Prefs before loading, while other loads reuse the stored coordinates.
 * Scrolling to the end asks for 20 more items from offset offerList.size until totalCount is
 * reached, and tapping a card's favourite control toggles that card on the server.
 */
package com.cytevan.activity

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.footyaddicts.listeners.RuntimePermissionStatus
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnSuccessListener
import com.cytevan.BaseActivity
import com.cytevan.R
import com.cytevan.adapter.SearchOfferListAdapter
import com.cytevan.listener.LocationEnableListener
import com.cytevan.listener.ServiceResponseListener
import com.cytevan.model.OfferModel
import com.cytevan.network.AppResponse
import com.cytevan.network.WebServiceResponse
import com.cytevan.prefs.Prefs
import com.cytevan.utils.ScrollLinearListener

import kotlinx.android.synthetic.main.activity_search_listing.*

import retrofit2.Call

class SearchOfferListingActivity : BaseActivity() {
    lateinit var mContext: Context
    private lateinit var mAdapter: SearchOfferListAdapter
    private var scrollListener: ItemScrollListener?= null
    /**
     * Set when the scroll listener asks for the next page. It is cleared when a response comes
     * back or no request could be sent, so scrolling cannot start a second page request while one
     * is pending.
     */
    private var isLoading: Boolean = false
    /**
     * Total reported by the last listing response. Paging in onScrolled continues only while
     * offerList.size is below it, and it stays 0 until a response sets it.
     */
    private var totalCount: Int = 0
    /**
     * Position and model of the most recently tapped favourite card. addToFavourite copies both at
     * request time, because a later tap overwrites them.
     */
    private var favouritePos: Int = 0
    private var offerModel: OfferModel? = null
    /**
     * Holds whichever listing call ran last, from either getOfferListing or getGroupOfferListing,
     * so onDestroy can cancel it.
     */
    private var offerResponse: Call<AppResponse<ArrayList<OfferModel>>>?= null
    private var favResponse: Call<AppResponse<Int>>?= null
    /**
     * The list given to the adapter. Listing responses only append to it, so every reload from
     * offset 0 clears it first.
     */
    private var offerList: ArrayList<OfferModel> = ArrayList()

    /**
     * Chooses the endpoint: true uses getGroupOfferListing with groupId and cityId, false uses
     * getOfferListing with offer and keyword.
     */
    var isFromHome = false
    var offer = ""
    var keyword = ""
    var groupId:Int = 0
    /**
     * Sent to the server as the sort key. It is either "nearest_outlet" or "alphabatic", matching
     * the switch being checked or unchecked.
     */
    var sortBy = "nearest_outlet"
    /**
     * Set only on the FromHome path and passed only to the group listing.
     */
    private var cityId = ""

   /**
    * setContentView must run before init, since init reaches the layout's views through the
    * synthetic properties.
    */
   override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_listing)
        mContext = this@SearchOfferListingActivity
       setToolbar()
       setNavigationHomeAsUp(0)
        init()
    }

    /**
     * Reads the extras, starts the location check that leads to the first load, then wires the
     * grid and the controls.
     */
    private fun init() {
        if(intent.extras != null){
            isFromHome = intent.extras!!.getBoolean("FromHome")
            if (!isFromHome){
                // Without FromHome, both Offer and Keyword must be present, or the !! throws here.
                offer = intent.extras!!.getString("Offer")!!
                keyword = intent.extras!!.getString("Keyword")!!
            }else{
                groupId = intent.extras!!.getInt("GroupId")
                cityId = intent.extras!!.getString("CityId").toString()
                // A CityId of "0" is compared case-insensitively and replaced, so it is not sent
                // as a city filter.
                if (cityId.equals("0",true)){
                    cityId = ""
                }
            }
        }
        checkUserCurrentLocation()

        setAdapter()

        // Kept off until the first scroll goes idle or a response arrives, so the sort cannot
        // change before anything has loaded.
        switchFilter.isEnabled = false
        // Unchecked sorts alphabetically; checked sorts by nearest outlet from the current location
        switchFilter.setOnCheckedChangeListener { buttonView, isChecked ->
            if (!isChecked){
                sortBy = "alphabatic"
                // The response appends to offerList, so the old order is removed first and the
                // reload starts at offset 0.
                offerList.clear()
                mAdapter.notifyDataSetChanged()
                // Kept off while the request runs. The response callback turns it back on.
                switchFilter.isEnabled = false
                if(!isFromHome) {
                    getOfferListing(
                            Prefs(mContext).latitude!!,
                            Prefs(mContext).longitude!!,
                            Prefs(mContext).countryCode,
                            0,
                            20,
                            offer,
                            keyword,
                            sortBy,
                            true
                    )
                }else{
                    // The group listing takes groupId in place of offer and keyword. Its city
                    // filter comes from the cityId field.
                    getGroupOfferListing(Prefs(mContext).latitude!!,
                            Prefs(mContext).longitude!!,
                            Prefs(mContext).countryCode,
                            0,
                            20,
                            groupId,
                            sortBy,
                            true
                    )
                }
            }else{
                sortBy = "nearest_outlet"
                offerList.clear()
                mAdapter.notifyDataSetChanged()
                // No request is sent here. The load starts later from LocationListener, once
                // permission and location checks pass, using the fresh position.
                checkUserCurrentLocation()
                switchFilter.isEnabled = false
            }
        }

        tvRefresh.setOnClickListener {
            // Emptied first, as the reload starts again at offset 0.
            offerList.clear()
            mAdapter.notifyDataSetChanged()
            if(!isFromHome) {
                getOfferListing(
                        Prefs(mContext).latitude!!,
                        Prefs(mContext).longitude!!,
                        Prefs(mContext).countryCode,
                        0,
                        20,
                        offer,
                        keyword,
                        sortBy,
                        true
                )
            }else{
                getGroupOfferListing(Prefs(mContext).latitude!!,
                        Prefs(mContext).longitude!!,
                        Prefs(mContext).countryCode,
                        0,
                        20,
                        groupId,
                        sortBy,
                        true
                )
            }
        }

        tvHelp.setOnClickListener {
            checkContactAddedOrNot(mContext, "Hi, I need help with the TravellerPass app.")
        }
    }

    private fun setAdapter(){
        // A two-column grid. The scroll listener reads its child and item counts to detect
        // reaching the end.
        val linearManager = GridLayoutManager(mContext,2)
        recyclerView.layoutManager = linearManager
        mAdapter = SearchOfferListAdapter(mContext,offerList,favouriteListener)

        recyclerView.adapter = mAdapter
        recyclerView.isNestedScrollingEnabled = false

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                when(newState){
                    // The sort switch is usable only while the grid is at rest, so a sort change
                    // cannot start mid-drag or mid-fling.
                    RecyclerView.SCROLL_STATE_IDLE ->{
                        switchFilter.isEnabled = true
                    }
                    RecyclerView.SCROLL_STATE_DRAGGING ->{
                        switchFilter.isEnabled = false
                    }
                    RecyclerView.SCROLL_STATE_SETTLING ->{
                        switchFilter.isEnabled = false
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val visibleItemCount = linearManager.childCount
                val total = linearManager.itemCount
                val firstVisibleItem = linearManager.findFirstVisibleItemPosition()

                // The end is reached when the visible span covers the last item. For example, with
                // 20 items loaded, 6 visible and the first visible at 14, 6 + 14 = 20 >= 20, so
                // the next page is asked for.
                if (visibleItemCount + firstVisibleItem >= total) {
                    if (!isLoading) {
                        isLoading = true
                        // The next page starts at offerList.size. With totalCount 45, requests
                        // start at 0, 20 and 40. After the third, the list holds 45 items and no
                        // further request is made.
                        if(offerList.size < totalCount) {
                            switchFilter.isEnabled = false
                            if(!isFromHome) {
                                getOfferListing(
                                        Prefs(mContext).latitude!!,
                                        Prefs(mContext).longitude!!,
                                        Prefs(mContext).countryCode,
                                        offerList.size,
                                        20,
                                        offer,
                                        keyword,
                                        sortBy,
                                        false
                                )
                            }else{
                                getGroupOfferListing(Prefs(mContext).latitude!!,
                                        Prefs(mContext).longitude!!,
                                        Prefs(mContext).countryCode,
                                        offerList.size,
                                        20,
                                        groupId,
                                        sortBy,
                                        false
                                )
                            }
                        }
                    }
                }
            }
        })
    }

    private fun checkUserCurrentLocation() {
        // Asks for fine and coarse location. Acceptance registers locationListener and goes on to
        // checkGps.
        checkPermission(mContext, object : RuntimePermissionStatus {
            override fun permissionAccept() {
                locationEnableListener(locationListener)
                checkGps()
            }

            override fun permissionDenied() {
                // Unchecking the switch fires its listener only if it was checked, and that
                // listener reloads alphabetically from the stored coordinates.
                switchFilter.isChecked = false
            }

            override fun permissionDecline() {
                switchFilter.isChecked = false
            }
        },  Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /**
     * Used only by first-page loads. It hides the grid and the empty-state panels behind the
     * progress panel.
     */
    private fun showProgressBar(){
        llProgress.visibility = View.VISIBLE
        llNoOutlet.visibility = View.GONE
        llNoInternet.visibility = View.GONE
        recyclerView.visibility = View.GONE
    }

    /**
     * Also hides the grid. Each response branch then shows either the grid, when offerList has
     * items, or the no-outlet panel.
     */
    private fun hideProgressBar(){
        llProgress.visibility = View.GONE
        llNoOutlet.visibility = View.GONE
        llNoInternet.visibility = View.GONE
        recyclerView.visibility = View.GONE
    }

    /**
     * Loads one page of search results, where start is the offset and limit the page size (callers
     * pass 20). With showProgress true it is a first-page load: the progress panel is shown and
     * the grid scrolls to the top when results arrive. With false it is a paging call. Results are
     * appended, so callers that restart must clear offerList first.
     */
    fun getOfferListing(lat: String, long: String, countryId: Int, start: Int, limit: Int, offer: String,
            keyword: String, sortBy: String, showProgress: Boolean) {
        // With no network, no request is made and the no-internet panel is shown. isLoading is
        // cleared, so the next scroll to the end asks again.
        if (!isNetworkAvailable(mContext)) {
            hideProgress()
            isLoading = false
            llNoInternet.visibility = View.VISIBLE
            return
        }
        if(showProgress)
            showProgressBar()

        offerResponse = WebServiceResponse.getInstance().getSearchOfferList(countryId, lat, long, keyword, offer, start, limit, sortBy, object : ServiceResponseListener{
            override fun serviceResponse(resStatus: Int?, objectRes: Any?, errorMessage: String?) {
                // Any response, with data or not, re-enables the switch that was disabled while
                // the request ran, and the paging.
                switchFilter.isEnabled = true
                isLoading = false
                // After this, only the branches below decide what is visible. For example, if a
                // page request fails with 40 items already loaded, the grid is shown again with
                // those 40.
                hideProgressBar()
                if (objectRes != null) {
                    val responseData = objectRes as AppResponse<*>
                    if(responseData.DATA != null){
                        // The total from the server, not the page size, becomes the paging bound
                        // and the "N outlets" label.
                        totalCount = responseData.TOTAL_RESULT!!
                        tvOutlets.visibility = View.VISIBLE
                        tvOutlets.text = "${responseData.TOTAL_RESULT} outlets"
                        if (showProgress){
                            // First-page loads return to the top, because the previous scroll
                            // position belonged to the list that was cleared.
                            recyclerView.scrollToPosition(0)
                        }
                        offerList.addAll(responseData.DATA as ArrayList<OfferModel>)
                        // A page with no items still leaves the grid shown if earlier pages filled
                        // offerList. The no-outlet panel appears only when nothing is loaded at
                        // all.
                        if(offerList.size > 0) {
                            recyclerView.visibility = View.VISIBLE
                            mAdapter.notifyDataSetChanged()
                        }else{
                            tvOutlets.visibility = View.INVISIBLE
                            llNoOutlet.visibility = View.VISIBLE
                        }
                    }else{
                        if(offerList.size > 0) {
                            recyclerView.visibility = View.VISIBLE
                        }
                        else{
                            tvOutlets.visibility = View.INVISIBLE
                            llNoOutlet.visibility = View.VISIBLE
                        }
                    }

                } else {
                    if(offerList.size > 0) {
                        recyclerView.visibility = View.VISIBLE
                    }
                    else{
                        tvOutlets.visibility = View.INVISIBLE
                        llNoOutlet.visibility = View.VISIBLE
                    }
                }
            }
        })
    }

    /**
     * Same flow as getOfferListing, except that the group request also carries cityId and its
     * response may omit TOTAL_RESULT.
     */
    fun getGroupOfferListing(lat: String, long: String, countryId: Int, start: Int, limit: Int, groupId:Int, sortBy:String, showProgress: Boolean){
        if (!isNetworkAvailable(mContext)) {
            hideProgress()
            isLoading = false
            llNoInternet.visibility = View.VISIBLE
            return
        }
        if(showProgress)
            showProgressBar()
        offerResponse = WebServiceResponse.getInstance().getGroupOfferList(lat, long, countryId, groupId, sortBy,start,limit, cityId, object : ServiceResponseListener{
            override fun serviceResponse(resStatus: Int?, objectRes: Any?, errorMessage: String?) {
                switchFilter.isEnabled = true
                isLoading = false
                hideProgressBar()
                if (objectRes != null) {
                    val responseData = objectRes as AppResponse<*>
                    if(responseData.DATA != null) {
                        if (responseData.TOTAL_RESULT != null) {
                            totalCount = responseData.TOTAL_RESULT!!
                            tvOutlets.text = "${responseData.TOTAL_RESULT} outlets"
                        }else{
                            // Without a total, the label shows this page's item count and
                            // totalCount keeps its earlier value. From the initial 0, onScrolled
                            // then asks for no further pages.
                            tvOutlets.text = "${(responseData.DATA as ArrayList<*>).size} outlets"
                        }
                        tvOutlets.visibility = View.VISIBLE
                        if (showProgress){
                            recyclerView.scrollToPosition(0)
                        }
                        offerList.addAll(responseData.DATA as ArrayList<OfferModel>)
                        if(offerList.size > 0) {
                            recyclerView.visibility = View.VISIBLE
                            mAdapter.notifyDataSetChanged()
                        }else{
                            tvOutlets.visibility = View.INVISIBLE
                            llNoOutlet.visibility = View.VISIBLE
                        }
                    }else{
                        if(offerList.size > 0) {
                            recyclerView.visibility = View.VISIBLE
                        }
                        else{
                            tvOutlets.visibility = View.INVISIBLE
                            llNoOutlet.visibility = View.VISIBLE
                        }
                    }
                }else{
                    if(offerList.size > 0) {
                        recyclerView.visibility = View.VISIBLE
                    }
                    else{
                        tvOutlets.visibility = View.INVISIBLE
                        llNoOutlet.visibility = View.VISIBLE
                    }
                }
            }
        })
    }

    /**
     * favourite is the state requested on the server: the click listener sends 0 for a card that
     * is currently a favourite and 1 otherwise. With no network, only a toast is shown and the
     * card is unchanged.
     */
    private fun addToFavourite(dealId: String?, merchantId: String?, outletId: String?, favourite: Int) {
        if(!isNetworkAvailable(mContext)) {
            showToast(mContext, mContext.getString(R.string.check_internet))
            return
        }
        // This request's own card, kept apart from the fields that a later tap overwrites.
        val offerModel = offerModel
        val favouritePos = favouritePos
        favResponse = WebServiceResponse.getInstance().addToFavourite(dealId, merchantId, outletId,favourite, object : ServiceResponseListener {
            override fun serviceResponse(resStatus: Int?, objectRes: Any?, errorMessage: String?) {
                if (objectRes != null) {
                    val responseData = objectRes as AppResponse<*>
                    // On status 1, the local flag is flipped from its current value rather than
                    // set from the value sent. The toast shows the message the callback passes in
                    // errorMessage.
                    if (responseData.status == 1) {
                        if(offerModel?.isFavouriteOffer != 1){
                            offerModel?.isFavouriteOffer = 1
                            showToast(mContext, errorMessage!!)
                        }else{
                            offerModel?.isFavouriteOffer = 0
                            showToast(mContext, errorMessage!!)
                        }
                        // Writes the updated model back at the tapped position and redraws only
                        // that item, while the list still holds it there (a reload replaces it).
                        if (offerList.getOrNull(favouritePos) === offerModel) {
                            offerList[favouritePos] = offerModel!!
                            mAdapter.itemUpdate(favouritePos,offerModel!!)
                        }
                    }
                }
            }
        })
    }

    /**
     * The clicked view's tag must be an Int holding the card's adapter position, as the cast
     * requires. For example, tapping the card at position 3 whose isFavouriteOffer is 1 sends 0
     * for that deal, brand and outlet.
     */
    private val favouriteListener = object : View.OnClickListener{
        override fun onClick(view: View?) {
            favouritePos = view?.tag as Int
            offerModel = mAdapter.getItem(favouritePos)
            if (offerModel?.isFavouriteOffer == 1){
                addToFavourite(offerModel?.iDealID,offerModel?.iBrandID,offerModel?.iOutletID,0)
            }else{
                addToFavourite(offerModel?.iDealID,offerModel?.iBrandID,offerModel?.iOutletID,1)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels only the last listing call. The favourite call in favResponse is not cancelled
        // here.
        if (offerResponse != null && offerResponse != null){
            offerResponse!!.cancel()
        }
    }

    inner class ItemScrollListener(layoutManager: LinearLayoutManager) : ScrollLinearListener(layoutManager) {
        override fun onLoadMore(current_page: Int) {
            // Any exception thrown while building the request, such as a missing stored coordinate
            // hitting !!, is printed and dropped.
            try{
                if(offerList.size < totalCount) {
                    switchFilter.isEnabled = false
                    if(!isFromHome) {
                        getOfferListing(
                                Prefs(mContext).latitude!!,
                                Prefs(mContext).longitude!!,
                                Prefs(mContext).countryCode,
                                0,
                                20,
                                offer,
                                keyword,
                                sortBy,
                                false
                        )
                    }else{
                        getGroupOfferListing(Prefs(mContext).latitude!!,
                                Prefs(mContext).longitude!!,
                                Prefs(mContext).countryCode,
                                0,
                                20,
                                groupId,
                                sortBy,
                                false
                        )
                    }
                }
            }catch (e:Exception){
                e.printStackTrace()
            }
        }
    }
    /**
     * One instance, handed to locationEnableListener each time location permission is accepted.
     */
    private val locationListener = LocationListener()

    private inner class LocationListener() : LocationEnableListener {
        // isLocationEnable says location is on. When it is off, isDeclinePermission chooses
        // between unchecking the switch and calling enableLoc.
        override fun enableLocation(isLocationEnable: Boolean, isDeclinePermission: Boolean) {
            if (isLocationEnable) {
                // Only a fine-location grant leads on to the last-location lookup. With only
                // coarse location granted, no load is started from here.
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    val providerClient = LocationServices.getFusedLocationProviderClient(mContext)
                    providerClient.lastLocation.addOnSuccessListener(object : OnSuccessListener<Location> {
                        override fun onSuccess(location: Location?) {
                            if (location != null) {
                                // Stored so that later switch, refresh and paging loads, which
                                // read Prefs, use this same position.
                                Prefs(mContext).latitude = location.latitude.toString()
                                Prefs(mContext).longitude = location.longitude.toString()
                                if(!isFromHome){
                                    getOfferListing(location.latitude.toString(),
                                            location.longitude.toString(),
                                            Prefs(mContext).countryCode,
                                            0,
                                            20,
                                            offer,
                                            keyword,
                                            sortBy,
                                            true
                                    )
                                }else{
                                    // Reads back the values just stored above, so both branches
                                    // send the same coordinates.
                                    getGroupOfferListing(Prefs(mContext).latitude!!,
                                            Prefs(mContext).longitude!!,
                                            Prefs(mContext).countryCode,
                                            0,
                                            20,
                                            groupId,
                                            sortBy,
                                            true
                                    )
                                }
                            }else{
                                // No last known location: fall back to the stored coordinates
                                if(!isFromHome){
                                    getOfferListing(Prefs(mContext).latitude!!,
                                            Prefs(mContext).longitude!!,
                                            Prefs(mContext).countryCode,
                                            0,
                                            20,
                                            offer,
                                            keyword,
                                            sortBy,
                                            true
                                    )
                                }else{
                                    // Relies on coordinates stored by an earlier run. The !!
                                    // throws if none were ever saved.
                                    getGroupOfferListing(Prefs(mContext).latitude!!,
                                            Prefs(mContext).longitude!!,
                                            Prefs(mContext).countryCode,
                                            0,
                                            20,
                                            groupId,
                                            sortBy,
                                            true
                                    )
                                }
                            }
                        }
                    })
                }
            } else {
                if(isDeclinePermission){
                    // Unchecking fires the switch listener if it was checked, which reloads in
                    // alphabatical order from the stored coordinates.
                    switchFilter.isChecked = false
                }else {
                    enableLoc()
                }
            }
        }
    }
}
