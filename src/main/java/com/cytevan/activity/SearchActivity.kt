/*
 * Runs an offer search screen. On start it checks location permission and loads trending offers,
 * shows up to six past searches as tappable chips, and queries the server once typed text reaches
 * three characters. One list, searchList, backs the SearchAdapter, so the search and trending
 * callbacks change it in place and then notify the adapter. The response field holds the newest
 * network call so the next search can cancel it, and each callback ignores its own answer once
 * cancelled. Tapping a result appends it to the saved history and opens a screen chosen by the
 * result's type fields.
 */
package com.cytevan.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.footyaddicts.listeners.RuntimePermissionStatus
import com.google.android.gms.location.LocationServices
import com.cytevan.BaseActivity
import com.cytevan.R
import com.cytevan.adapter.RecentSearchAdapter
import com.cytevan.adapter.SearchAdapter
import com.cytevan.fileprovider.SaveData
import com.cytevan.listener.ItemClickListener
import com.cytevan.listener.LocationEnableListener
import com.cytevan.listener.ServiceResponseListener
import com.cytevan.model.OfferModel
import com.cytevan.network.AppResponse
import com.cytevan.network.WebServiceResponse
import com.cytevan.prefs.Prefs
import com.cytevan.utils.FlowLayout

import retrofit2.Call

class SearchActivity : BaseActivity() {
    lateinit var mContext : Context
    private lateinit var mAdapter: SearchAdapter
    /**
     * This is the same list object handed to the adapter, so code must change it in place and call
     * notifyDataSetChanged rather than assign a new list.
     */
    private var searchList : ArrayList<OfferModel> = ArrayList()
    private var recentSearchAdapter : RecentSearchAdapter? = null
    /**
     * Full saved history in save order, duplicates included; each result click appends one entry
     * and rewrites the whole list to storage.
     */
    private var localSearchList : ArrayList<OfferModel>? = ArrayList()
    /**
     * Reassigned for every chip built, so after the loop it points at the last chip only; click
     * handlers read the text from the tapped view's tag instead.
     */
    private lateinit var textView: AppCompatTextView
    /**
     * Latest search or trending call; getSearchData cancels it before starting a new request,
     * while getTrendingOffers only overwrites it.
     */
    private var response: Call<AppResponse<ArrayList<OfferModel>>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before init, because init and the helpers find every view by id.
        setContentView(R.layout.activity_search)
        mContext = this

        setToolbar()
        setNavigationHomeAsUp(R.drawable.ic_arrow_back)
        showLogo(View.GONE)
        showSearchBar(View.VISIBLE)

        init()
    }

    /**
     * Starts the location and trending flow first, then builds the chips and text listeners, and
     * only then attaches the adapter over searchList.
     */
    private fun init(){
        checkUserCurrentLocation()

        setRecentSearchAdapter()

        val layoutManager = LinearLayoutManager(mContext, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        mAdapter = SearchAdapter(mContext, searchList,clickListener)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
    }

    private fun setRecentSearchAdapter(){

        // Entries come back oldest first, because clicks append to the end; the !! means a null
        // result throws here.
        localSearchList = SaveData().readData(mContext)!!

        if (localSearchList != null){
            if (localSearchList!!.size > 0){

                // Keep only the latest entry for each offer text
                val latestSearches: MutableList<OfferModel> = ArrayList()
                // Entries are checked newest first, so when an offer text repeats, the latest saved
                // entry is the one that gets a chip, and the chips run from the newest search.
                val visited: MutableList<String> = ArrayList()

                // Example: saved texts A, B, A, C are walked as C, A, B, A, so the chips read C,
                // A, B and the older A is skipped.
                for (i in localSearchList!!.reversed()){
                    if (!visited.contains(i.tOffer)) {
                        visited.add(i.tOffer!!)
                        latestSearches.add(i)
                    }
                }

                // Show at most six recent searches as chips
                var count = 0
                for (model in latestSearches){
                    // Once six chips exist the loop stops, and older entries are not shown.
                    if (count < 6){
                        count++
                        val layoutParams: ViewGroup.MarginLayoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        textView = AppCompatTextView(mContext)
                        textView.setPadding(dip2px(mContext, 7f), dip2px(mContext, 7f), dip2px(mContext, 7f), dip2px(mContext, 7f))
                        textView.setTextColor(Color.parseColor("#ffffff"))
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                        textView.gravity = Gravity.CENTER_VERTICAL
                        textView.setLines(1)
                        textView.setBackgroundResource(R.drawable.proceed_bg)
                        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_recent_search,0,0,0)
                        textView.compoundDrawablePadding = dip2px(mContext, 10f)
                        textView.text = model.tOffer
                        // The tag carries the offer text so the shared click handler can recover
                        // it from whichever chip was tapped.
                        textView.tag = model.tOffer
                        layoutParams.setMargins(0, 0, dip2px(mContext, 10f), 0)
                        textView.setOnClickListener(object : View.OnClickListener{
                            override fun onClick(v: View?) {

                                val tOffer = v!!.tag as String
                                hideKeyboard()
                                latestSearches.clear()
                                // Setting the text also fires the TextWatcher below, which for
                                // three or more characters starts its own search; the call below
                                // then cancels that one through response and replaces it.
                                findViewById<AppCompatEditText>(R.id.edSearch).setText(tOffer)
                                findViewById<AppCompatTextView>(R.id.tvRecentSearch).visibility = View.GONE
                                findViewById<FlowLayout>(R.id.flowLayout).visibility = View.GONE
                                findViewById<AppCompatTextView>(R.id.tvTrendingOffers).visibility = View.GONE
                                // The stored latitude and longitude must already be set, since !!
                                // throws on null.
                                getSearchData(Prefs(mContext).countryCode,tOffer, Prefs(mContext).latitude!!, Prefs(mContext).longitude!!, true)
                            }
                        })

                        findViewById<FlowLayout>(R.id.flowLayout).addView(textView,layoutParams)
                    }else{
                        break
                    }
                }

            }else{
                // An empty history hides both the heading and the chip area.
                findViewById<AppCompatTextView>(R.id.tvRecentSearch).visibility = View.GONE
                findViewById<FlowLayout>(R.id.flowLayout).visibility = View.GONE
            }
        }else{
            findViewById<AppCompatTextView>(R.id.tvRecentSearch).visibility = View.GONE
            findViewById<FlowLayout>(R.id.flowLayout).visibility = View.GONE
        }

        findViewById<AppCompatEditText>(R.id.edSearch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Any non-empty text hides recents and trending and empties the list; a request is
            // sent only from three characters on, so typing "ab" just clears the list.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (!TextUtils.isEmpty(s)){

                    findViewById<AppCompatTextView>(R.id.tvRecentSearch).visibility = View.GONE
                    findViewById<FlowLayout>(R.id.flowLayout).visibility = View.GONE
                    findViewById<AppCompatTextView>(R.id.tvTrendingOffers).visibility = View.GONE

                    searchList.clear()
                    mAdapter.notifyDataSetChanged()

                    if (s!!.isNotEmpty() && s.length >= 3){
                        // Each keystroke past two characters sends a new request, and
                        // getSearchData cancels the previous one first.
                        getSearchData(Prefs(mContext).countryCode,s.toString(), Prefs(mContext).latitude!!, Prefs(mContext).longitude!!, true)
                    }
                }else{
                    // Clearing the box empties the list but does not bring the recent and trending
                    // views back.
                    searchList.clear()
                    mAdapter.notifyDataSetChanged()
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        findViewById<AppCompatEditText>(R.id.edSearch).setOnEditorActionListener(object : TextView.OnEditorActionListener{
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the keyboard's search action is handled; returning true consumes it even
                // when the text is too short to send.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!TextUtils.isEmpty(v?.text.toString())){

                        searchList.clear()
                        mAdapter.notifyDataSetChanged()

                        findViewById<AppCompatTextView>(R.id.tvRecentSearch).visibility = View.GONE
                        findViewById<FlowLayout>(R.id.flowLayout).visibility = View.GONE
                        findViewById<AppCompatTextView>(R.id.tvTrendingOffers).visibility = View.GONE

                        if (v?.text.toString().length >= 3){
                            // isProgress is false here, so the spinner is not shown; the result
                            // list is hidden only when the answer arrives.
                            getSearchData(Prefs(mContext).countryCode,v?.text.toString(), Prefs(mContext).latitude!!, Prefs(mContext).longitude!!, false)
                        }
                    }
                    return true
                }else{
                    return false
                }
            }

        })
    }

    /**
     * Adds 0.5 before truncating to round to the nearest pixel: 7 dp at density 1.5 gives 10.5 +
     * 0.5 = 11 px.
     */
    private fun dip2px(context: Context, dpValue: Float): Int {
        val scale = context.resources.displayMetrics.density
        return (dpValue * scale + 0.5f).toInt()
    }

    /**
     * Handles a tap on a search result: it saves the tapped model to history, then opens a screen
     * that depends on sType and description.
     */
    private val clickListener = object : ItemClickListener {
        override fun onItemClick(position: Int, obj: Any?) {
            val model : OfferModel = obj as OfferModel

            if (localSearchList == null){
                localSearchList = ArrayList()
            }

            // Duplicates are kept in storage; the chip list removes them when it is read back.
            localSearchList!!.add(model)
            SaveData().writeData(mContext,localSearchList!!)

             // An "Outlet" type opens offer details with deal, outlet and brand ids.
             if (model.sType.equals("Outlet")) {
                val i = Intent(mContext, OfferDetailsActivity::class.java)
                i.putExtra("DealId", model.iDealID?.toInt())
                i.putExtra("OutletId", model.iOutletID?.toInt())
                i.putExtra("BrandId", model.iBrandID?.toInt())
                startActivityWithAnim(i, false)
            }else if (model.sType.equals("vSubCategoryName")) {
                 val i = Intent(mContext, OfferListingActivity::class.java)
                 i.putExtra("SubCategory", model.iSubCategoryID?.toInt())
                 i.putExtra("Category", model.iCategoryID?.toInt())
                 startActivityWithAnim(i, false)
             }else {

                val description = model.description
                // For any other type, description decides: "Outlet" in any case opens details, and
                // anything else opens the keyword listing with sType and tOffer.
                if (description.equals("Outlet", ignoreCase = true)) {
                    val i = Intent(mContext, OfferDetailsActivity::class.java)
                    i.putExtra("DealId", model.iDealID?.toInt())
                    i.putExtra("OutletId", model.iOutletID?.toInt())
                    i.putExtra("BrandId", model.iBrandID?.toInt())
                    startActivityWithAnim(i, false)
                } else {
                    val i = Intent(mContext, SearchOfferListingActivity::class.java)
                    i.putExtra("Offer", model.sType)
                    i.putExtra("Keyword", model.tOffer)
                    startActivityWithAnim(i, false)
                }
            }
        }
    }

    /**
     * Asks for fine and coarse location; on acceptance the listener is registered before checkGps
     * so it is in place when location status is reported.
     */
    private fun checkUserCurrentLocation() {
        checkPermission(mContext, object : RuntimePermissionStatus {
            override fun permissionAccept() {
                locationEnableListener(locationListener)

                checkGps()
            }

            // Without permission, trending offers use the coordinates already stored in Prefs,
            // which must be non-null.
            override fun permissionDenied() {
                getTrendingOffers(Prefs(mContext).countryCode,Prefs(mContext).latitude!!,Prefs(mContext).longitude!!)

            }

            override fun permissionDecline() {
                getTrendingOffers(Prefs(mContext).countryCode,Prefs(mContext).latitude!!,Prefs(mContext).longitude!!)
            }

        }, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /**
     * Receives whether device location is on; the second flag tells it whether the user turned
     * down the prompt to enable it.
     */
    private val locationListener = object : LocationEnableListener {
        override fun enableLocation(isLocationEnable: Boolean, isDeclinePermission: Boolean) {
            if (isLocationEnable){

                // Only the fine location grant is checked, so with coarse alone no trending
                // request is made from here.
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(mContext)
                    fusedLocationProviderClient.lastLocation.addOnSuccessListener {
                        if (it != null) {

                            // The fresh fix is stored as strings so later searches and chip taps
                            // use it.
                            Prefs(mContext).latitude = it.latitude.toString()
                            Prefs(mContext).longitude = it.longitude.toString()

                            getTrendingOffers(Prefs(mContext).countryCode, it.latitude.toString(), it.longitude.toString())

                        }else{
                            // A null last location falls back to the stored coordinates.
                            getTrendingOffers(Prefs(mContext).countryCode, Prefs(mContext).latitude!!, Prefs(mContext).longitude!!)
                        }
                    }
                }

            }else{
                // The enable prompt is shown again only if the user did not decline it.
                if (!isDeclinePermission){
                    enableLoc()
                }
            }
        }

    }

    /**
     * Shows only the spinner and hides the result, empty and offline views.
     */
    private fun showProgressBar(){
        findViewById<View>(R.id.llProgress).visibility = View.VISIBLE
        findViewById<View>(R.id.llNoOutlet).visibility = View.GONE
        findViewById<View>(R.id.llNoInternet).visibility = View.GONE
        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
    }

    /**
     * Hides all four views, including the list; each callback then shows the list or the empty
     * view itself.
     */
    private fun hideProgressBar(){
        findViewById<View>(R.id.llProgress).visibility = View.GONE
        findViewById<View>(R.id.llNoOutlet).visibility = View.GONE
        findViewById<View>(R.id.llNoInternet).visibility = View.GONE
        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
    }

    /**
     * Without a network connection it shows the offline view and sends nothing, leaving the
     * previous request and list as they were.
     */
    private fun getSearchData(countryId : Int, offer: String, latitude: String, longitude: String, isProgress: Boolean){
        if (!isNetworkAvailable(mContext)){
            hideProgressBar()
            findViewById<View>(R.id.llNoInternet).visibility = View.VISIBLE
            return
        }

        if (isProgress){
            showProgressBar()
        }

        // Each call cancels and overwrites response, so the field holds only the latest request.
        response?.cancel()
        var call: Call<AppResponse<ArrayList<OfferModel>>>? = null
        call = WebServiceResponse.getInstance().getSearchResult(countryId, offer, latitude, longitude, object : ServiceResponseListener {
            override fun serviceResponse(resStatus: Int?,objectRes: Any?,errorMessage: String?) {
                // A cancelled request still answers, with a failure; that answer would hide the newer request's list.
                if (call?.isCanceled == true) return
                hideProgressBar()
                // A null objectRes leaves every view hidden, since hideProgressBar already ran and
                // nothing is shown after it.
                if (objectRes != null) {
                    val response = objectRes as AppResponse<*>
                    // Status 1 means success; the list is replaced, not extended, so only the
                    // latest query's results show.
                    if (response.status != null && response.status == 1) {
                        searchList!!.clear()
                        searchList!!.addAll(response.DATA as ArrayList<OfferModel>)
                        if (searchList != null && searchList!!.size > 0) {
                            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                            mAdapter.notifyDataSetChanged()
                        } else {
                            // A successful answer with no items shows the empty view.
                            findViewById<View>(R.id.llNoOutlet).visibility = View.VISIBLE
                        }
                    } else {
                        findViewById<View>(R.id.llNoOutlet).visibility = View.VISIBLE
                    }
                }
            }
        })
        response = call

    }

    /**
     * Loads trending offers into the shared list; the location flow and the permission-denied
     * paths call it.
     */
    fun getTrendingOffers(countryId : Int, latitude: String, longitude: String){
        if (!isNetworkAvailable(mContext)){
            hideProgressBar()
            findViewById<View>(R.id.llNoInternet).visibility = View.VISIBLE
            return
        }

        // The spinner is always shown here, unlike getSearchData where it is optional.
        showProgressBar()

        var call: Call<AppResponse<ArrayList<OfferModel>>>? = null
        call = WebServiceResponse.getInstance().getTrendingOffers(countryId, latitude, longitude,object : ServiceResponseListener {
            override fun serviceResponse(resStatus: Int?,objectRes: Any?,errorMessage: String?) {
                // A search cancels this request, and its failure answer would hide the search's list.
                if (call?.isCanceled == true) return
                hideProgressBar()
                if (objectRes != null) {
                    val response = objectRes as AppResponse<*>
                    if (response.status != null && response.status == 1) {
                        // Results are appended without clearing, so they add to whatever
                        // searchList holds at that moment.
                        searchList!!.addAll(response.DATA as ArrayList<OfferModel>)
                        if (searchList != null && searchList!!.size > 0) {
                            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                            mAdapter.notifyDataSetChanged()
                        } else {
                            findViewById<View>(R.id.llNoOutlet).visibility = View.VISIBLE
                        }
                    } else {
                        findViewById<View>(R.id.llNoOutlet).visibility = View.VISIBLE
                    }
                } else {
                    // Unlike a search, a null objectRes here shows the empty view.
                    findViewById<View>(R.id.llNoOutlet).visibility = View.VISIBLE
                }
            }
        })
        // Stored so the next getSearchData can cancel this request before it answers.
        response = call
    }
}
