/*
 * Shows a category's offers in a two-column grid under a horizontal strip of sub-categories, and
 * loads offers from the web service 20 at a time. Each request passes the current size of
 * offerList as its start offset, so pages append; a sort change, refresh or sub-category tap
 * clears the list first so the next request starts at 0. Location permission and the fused last
 * location write the latitude and longitude into Prefs, and offer requests read them from there.
 * isServiceRunning, isLoading and switchFilter.isEnabled act as shared busy flags: they are set
 * when a load or scroll starts and cleared in the offer response callback. A favourite tap flips
 * one model's flag through its own request and refreshes only that item.
 */
package com.cytevan.activity

import android.Manifest.permission
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.footyaddicts.listeners.RuntimePermissionStatus
import com.google.android.gms.location.LocationServices
import com.cytevan.BaseActivity
import com.cytevan.R
import com.cytevan.adapter.OffersAdapter
import com.cytevan.adapter.SubCategoryAdapter
import com.cytevan.listener.ItemClickListener
import com.cytevan.listener.LocationEnableListener
import com.cytevan.listener.ServiceResponseListener
import com.cytevan.model.OfferModel
import com.cytevan.model.SubCategoryModel
import com.cytevan.network.AppResponse
import com.cytevan.network.WebServiceResponse
import com.cytevan.prefs.Prefs
import com.cytevan.utils.ScrollGridListener
import com.cytevan.utils.WrapContentLayoutManager
import kotlinx.android.synthetic.main.activity_recyclerview.*
import retrofit2.Call

class OfferListingActivity : BaseActivity() {
    private var subCatList = ArrayList<SubCategoryModel>()
    private lateinit var subCatAdapter: SubCategoryAdapter
    /**
     * Read from the intent extras and sent with every sub-category and offer request; subCatId
     * changes when a sub-category is tapped.
     */
    var catId: Int = 0
    var subCatId: Int = 0
    private var isLoading: Boolean = false
    var offerList = ArrayList<OfferModel>()
    private lateinit var offerAdapter: OffersAdapter
    private var response: Call<AppResponse<ArrayList<SubCategoryModel>>>? = null
    private var offerResponse: Call<AppResponse<ArrayList<OfferModel>>>? = null
    /**
     * TOTAL_RESULT from the latest offer response; paging stops once offerList.size reaches it.
     */
    private var totalCount: Int = 0
    /**
     * Either "nearest_outlet" or "alphabatic", chosen by switchFilter and sent as the sort order
     * of each offer request.
     */
    var sortBy = "nearest_outlet"
    lateinit var mContext: Context
    private var scrollListener: ItemScrollListener? = null
    /**
     * Starts true, so sub-category taps are ignored until the first offer response arrives or
     * scrolling goes idle.
     */
    private var isServiceRunning: Boolean = true
    private var offerModel: OfferModel? = null
    private var favResponse: Call<AppResponse<Int>>? = null
    private var favouritePos: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recyclerview)
        mContext = this
        setToolbar()
        setNavigationHomeAsUp(0)
        init()
    }

    private fun init() {
        if (intent.extras != null) {
            // getInt gives 0 when a key is absent, so a missing id is sent as 0.
            subCatId = intent.extras?.getInt("SubCategory")!!
            catId = intent.extras?.getInt("Category")!!
        }
        setSubCatAdapter()
        setOffersAdapter()
        getCategoryList(Prefs(mContext).countryCode, catId)
        checkUserCurrentLocation()
        // Stays disabled until an offer response enables it, so the sort cannot be toggled while a
        // load is running.
        switchFilter.isEnabled = false
        switchFilter.setOnCheckedChangeListener { _, isChecked ->
            if (!isChecked) {
                // Alphabetical order needs no fresh location, so it reloads at once from the
                // stored coordinates, at offset 0 because the list was just cleared.
                sortBy = "alphabatic"
                offerList.clear()
                offerAdapter.notifyDataSetChanged()
                getOfferListing(
                    Prefs(mContext).latitude!!,
                    Prefs(mContext).longitude!!,
                    Prefs(mContext).countryCode,
                    offerList.size,
                    20,
                    catId,
                    subCatId,
                    sortBy, true
                )
            } else {
                sortBy = "nearest_outlet"
                offerList.clear()
                offerAdapter.notifyDataSetChanged()
                // Set until the reload answers, so the end-of-list paging does not also load the
                // emptied list from offset 0 while the location is found.
                isLoading = true
                // Nearest order goes through the location flow, which requests the first page only
                // while offerList is empty.
                checkUserCurrentLocation()
            }
        }
        tvRefresh.setOnClickListener {
            // Clears the list and reloads the first page with the current sort and sub-category,
            // showing the full-screen progress.
            offerList.clear()
            offerAdapter.notifyDataSetChanged()
            getOfferListing(
                Prefs(mContext).latitude!!,
                Prefs(mContext).longitude!!,
                Prefs(mContext).countryCode,
                offerList.size,
                20,
                catId,
                subCatId,
                sortBy,
                true
            )
        }
        tvHelp.setOnClickListener { checkContactAddedOrNot(mContext, "Hi, I need help with the TravellerPass app.") }
    }

    private fun setSubCatAdapter() {
        subCatRecycler.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
        subCatAdapter = SubCategoryAdapter(mContext, subCatList, clickListener)
        subCatRecycler.adapter = subCatAdapter
    }

    private val clickListener = object : ItemClickListener {
        override fun onItemClick(position: Int, obj: Any?) {
            // Taps are ignored while a request is running or the grid is scrolling.
            if (!isServiceRunning) {
                for (subCategory in subCatList) {
                    subCategory.isChecked = false
                }
                val model = obj as SubCategoryModel
                model.isChecked = true
                subCatList[position] = model
                subCatAdapter.notifyDataSetChanged()
                isServiceRunning = true
                offerList.clear()
                offerAdapter.notifyDataSetChanged()
                // Cancels the previous offer call before the new one is sent, so the old
                // sub-category's request is not left running.
                offerResponse?.let {
                    if (!it.isCanceled) {
                        it.cancel()
                    }
                }
                // The id is converted to Int; a null id throws here.
                subCatId = model.iSubCategoryID!!.toInt()
                getOfferListing(
                    Prefs(mContext).latitude!!,
                    Prefs(mContext).longitude!!,
                    Prefs(mContext).countryCode,
                    offerList.size,
                    20,
                    catId,
                    subCatId,
                    sortBy,
                    true
                )
            }
        }
    }

    private fun setOffersAdapter() {
        // Two columns per row.
        val layoutManager = WrapContentLayoutManager(mContext, 2)
        offersRecycler.layoutManager = layoutManager
        offerAdapter = OffersAdapter(mContext, offerList, false, favouriteListener)
        offersRecycler.adapter = offerAdapter
        offersRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                when (newState) {
                    // Only an idle grid clears the busy flag, which lets sub-category taps through
                    // again; dragging and settling set it.
                    RecyclerView.SCROLL_STATE_IDLE -> isServiceRunning = false
                    RecyclerView.SCROLL_STATE_DRAGGING -> isServiceRunning = true
                    RecyclerView.SCROLL_STATE_SETTLING -> isServiceRunning = true
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                val pastVisibleItems = layoutManager.findFirstVisibleItemPosition()
                // Detects the end of the list. For example, 6 children visible, first visible
                // position 14 and 20 items gives 6 + 14 = 20 >= 20, so the end is reached.
                if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                    // Stops each scroll event at the end of the list from firing another page
                    // request. It is reset in the offer response callback.
                    if (!isLoading) {
                        isLoading = true
                        // With totalCount 45 and 40 offers loaded, this requests start 40, limit
                        // 20. Once all are loaded it only enables the switch and hides the footer.
                        if (offerList.size < totalCount) {
                            showProgressFooter()
                            switchFilter.isEnabled = false
                            isServiceRunning = true
                            getOfferListing(
                                Prefs(mContext).latitude!!, Prefs(mContext).longitude!!,
                                Prefs(mContext).countryCode, offerList.size, 20,
                                catId, subCatId, sortBy, false
                            )
                        } else {
                            switchFilter.isEnabled = true
                            hideProgressFooter()
                        }
                    }
                }
            }
        })
    }

    private fun showProgressFooter() {
        offerAdapter.showProgressView()
    }

    private fun hideProgressFooter() {
        offerAdapter.hideProgressBar()
    }

    private fun checkUserCurrentLocation() {
        // Asks for fine and coarse location. When granted, it registers locationListener and
        // checks GPS. When refused, it unchecks switchFilter, which runs the switch listener and
        // reloads alphabetically if the switch was checked.
        checkPermission(mContext, object : RuntimePermissionStatus {
            override fun permissionAccept() {
                locationEnableListener(locationListener)
                checkGps()
            }

            override fun permissionDenied() {
                switchFilter.isChecked = false
            }

            override fun permissionDecline() {
                switchFilter.isChecked = false
            }

        }, permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION)
    }

    private val locationListener = object : LocationEnableListener {
        override fun enableLocation(isLocationEnable: Boolean, isDeclinePermission: Boolean) {
            if (isLocationEnable) {
                // Permission is checked again because the location client reads the last location
                // only with fine location granted.
                if (ContextCompat.checkSelfPermission(mContext, permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    val fusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext)
                    // Uses the last known location. No new fix is requested.
                    fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                        if (location != null) {
                            // Coordinates are stored as strings so that later pages and refreshes
                            // reuse them.
                            Prefs(mContext).latitude = location.latitude.toString()
                            Prefs(mContext).longitude = location.longitude.toString()
                            // Because of this guard, a repeated location callback does not add a
                            // second first page to a list that already has items.
                            if (offerList.size <= 0) {
                                getOfferListing(
                                    location.latitude.toString(),
                                    location.longitude.toString(),
                                    Prefs(mContext).countryCode,
                                    0,
                                    20,
                                    catId,
                                    subCatId,
                                    sortBy, true
                                )
                            }
                        } else {
                            // When there is no last location, the request falls back to the
                            // coordinates stored earlier in Prefs.
                            if (offerList.size <= 0) {
                                getOfferListing(
                                    Prefs(mContext).latitude!!,
                                    Prefs(mContext).longitude!!,
                                    Prefs(mContext).countryCode,
                                    0,
                                    20,
                                    catId,
                                    subCatId,
                                    sortBy, true
                                )
                            }
                        }
                    }
                }
            } else {
                // Location is off: a declined request unchecks the switch, otherwise enableLoc is
                // called.
                if (isDeclinePermission) {
                    switchFilter.isChecked = false
                } else {
                    enableLoc()
                }
            }
        }
    }


    /**
     * The view tag holds the item's adapter position. The position and model are kept in fields,
     * which addToFavourite copies for its own response callback.
     */
    private val favouriteListener = View.OnClickListener { view ->
        favouritePos = view?.tag as Int
        // offerAdapter.getItem reads the model at the position from the view tag.
        offerModel = offerAdapter.getItem(favouritePos)
        isServiceRunning = true
        // An offer not marked 1 is sent with favourite 1 to add it; one marked 1 is sent with 0 to
        // remove it.
        if (offerModel?.isFavouriteOffer != 1) {
            addToFavourite(
                offerModel?.iDealID, offerModel?.iBrandID,
                offerModel?.iOutletID, 1
            )
        } else {
            addToFavourite(
                offerModel?.iDealID, offerModel?.iBrandID,
                offerModel?.iOutletID, 0
            )
        }
    }

    /**
     * Shows the full-screen loading panel and hides the list and both message panels.
     */
    private fun showProgressBar() {
        llProgress.visibility = View.VISIBLE
        llNoOutlet.visibility = View.GONE
        llNoInternet.visibility = View.GONE
        offersRecycler.visibility = View.GONE
    }

    /**
     * Hides all four views, including the list; the response callback then shows the list or the
     * no-outlet panel.
     */
    private fun hideProgressBar() {
        llProgress.visibility = View.GONE
        llNoOutlet.visibility = View.GONE
        llNoInternet.visibility = View.GONE
        offersRecycler.visibility = View.GONE
    }

    inner class ItemScrollListener(layoutManager: GridLayoutManager) : ScrollGridListener(layoutManager) {
        /**
         * The offset comes from offerList.size, not from current_page. Any exception is only
         * printed.
         */
        override fun onLoadMore(current_page: Int) {
            try {
                if (offerList.size < totalCount) {
                    switchFilter.isEnabled = false
                    getOfferListing(
                        Prefs(mContext).latitude!!,
                        Prefs(mContext).longitude!!,
                        Prefs(mContext).countryCode,
                        offerList.size,
                        20,
                        catId,
                        subCatId,
                        sortBy,
                        false
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun getCategoryList(countryId: Int, categoryId: Int) {
        // With no network, the no-internet panel is shown and no request is made.
        if (!isNetworkAvailable(mContext)) {
            hideProgressBar()
            llNoInternet.visibility = View.VISIBLE
            return
        }
        response = WebServiceResponse.getInstance().getSubcategoryList(countryId, categoryId,
            object : ServiceResponseListener {
                override fun serviceResponse(resStatus: Int?, objectRes: Any?, errorMessage: String?) {
                    objectRes?.let {
                        // The response body is cast to a list of sub-categories without a type
                        // check.
                        val appResponse = objectRes as AppResponse<ArrayList<SubCategoryModel>>
                        if (appResponse.DATA != null) {
                            // Items are appended to subCatList; nothing is cleared first.
                            subCatList.addAll(appResponse.DATA)
                            /*Select default category*/
                            subCatList.forEach {
                                // Marks as selected the sub-category whose id matches the one
                                // passed in the intent.
                                if (it.iSubCategoryID?.toInt() == subCatId) {
                                    it.isChecked = true
                                }
                            }
                            subCatAdapter.notifyDataSetChanged()
                        }
                    }
                }
            })
    }

    /**
     * Sends one page request. start is the offset and limit the page size; isProgress marks a
     * reset load, which shows the full-screen progress and scrolls the grid to the top when the
     * data arrives.
     */
    fun getOfferListing(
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
        if (!isNetworkAvailable(mContext)) {
            hideProgressBar()
            llNoInternet.visibility = View.VISIBLE
            return
        }
        if (isProgress)
            showProgressBar()
        offerResponse = WebServiceResponse.getInstance().getOfferListing(
            latitude, longitude, countryId, start, limit, categoryId, subCategoryId, sortBy,
            object : ServiceResponseListener {
                override fun serviceResponse(resStatus: Int?, objectRes: Any?, errorMessage: String?) {
                    // This runs for every outcome, so spinners, busy flags, end-of-list paging and
                    // the sort switch are reset even when no body came back.
                    hideProgressBar()
                    isServiceRunning = false
                    switchFilter.isEnabled = true
                    isLoading = false
                    objectRes?.let {
                        val response = objectRes as AppResponse<ArrayList<OfferModel>>
                        if (response.DATA != null) {
                            // Throws if DATA is present but TOTAL_RESULT is null.
                            totalCount = response.TOTAL_RESULT!!
                            tvOutlets.visibility = View.VISIBLE
                            // Shows the server's total, not the number loaded so far.
                            tvOutlets.text = response.TOTAL_RESULT.toString() + " outlets"
                            if (isProgress)
                                offersRecycler.scrollToPosition(0)
                            offerList.addAll(response.DATA)
                            if (offerList.size > 0) {
                                offersRecycler.visibility = View.VISIBLE
                                // The inserted range starts at the old size. For example, 20 items
                                // plus a page of 20 gives size 40, so the range is start 20, count
                                // 20.
                                offerAdapter.notifyItemRangeInserted(offerList.size - response.DATA.size, response.DATA.size)
                            } else {
                                // An empty first result shows the no-outlet panel instead of the
                                // count.
                                tvOutlets.visibility = View.INVISIBLE
                                llNoOutlet.visibility = View.VISIBLE
                            }
                        } else {
                            // With no DATA, items already loaded stay visible; otherwise the
                            // no-outlet panel is shown.
                            if (offerList.size > 0) {
                                offersRecycler.visibility = View.VISIBLE
                            } else {
                                tvOutlets.visibility = View.INVISIBLE
                                llNoOutlet.visibility = View.VISIBLE
                            }
                        }
                    } ?: if (offerList.size > 0) {
                        offersRecycler.visibility = View.VISIBLE
                    } else {
                        tvOutlets.visibility = View.INVISIBLE
                        llNoOutlet.visibility = View.VISIBLE
                    }
                }
            })
    }

    /**
     * favourite is 1 to add and 0 to remove. With no network, a toast is shown and nothing is
     * sent.
     */
    private fun addToFavourite(dealId: String?, merchantId: String?, outletId: String?, favourite: Int) {
        if (!isNetworkAvailable(mContext)) {
            showToast(mContext, mContext.getString(R.string.check_internet))
            return
        }
        // This request's own copies, which a later tap does not overwrite.
        val offerModel = offerModel
        val favouritePos = favouritePos
        favResponse = WebServiceResponse.getInstance().addToFavourite(dealId, merchantId, outletId, favourite,
            object : ServiceResponseListener {
                override fun serviceResponse(resStatus: Int?, objectRes: Any?, errorMessage: String?) {
                    objectRes?.let {
                        val response = objectRes as AppResponse<Int>
                        response.status?.let {
                            // Only status 1 changes the local flag; the toast shows the message
                            // passed in errorMessage, which must not be null.
                            if (response.status == 1) {
                                if (offerModel?.isFavouriteOffer != 1) {
                                    offerModel?.isFavouriteOffer = 1
                                    showToast(mContext, errorMessage!!)
                                } else {
                                    offerModel?.isFavouriteOffer = 0
                                    showToast(mContext, errorMessage!!)
                                }
                                // Writes the updated model back at the tapped position and
                                // refreshes just that item, while the list still holds it there
                                // (a refresh or sort empties and reloads the list).
                                if (offerList.getOrNull(favouritePos) === offerModel) {
                                    offerList[favouritePos] = offerModel!!
                                    offerAdapter.itemUpdate(favouritePos, offerModel!!)
                                }
                            }
                        }
                    }
                    // Cleared whatever the outcome, so sub-category taps work again after the
                    // favourite request ends.
                    isServiceRunning = false
                }
            })
    }

}
