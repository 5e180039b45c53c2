/*
 * Shows a home screen with an auto-advancing header pager, a horizontal strip of neck items and a
 * vertical list of featured offers, all filled from one featured-list request keyed by the saved
 * country code. onViewCreated gives the two lists adapters that hold the fragment's own
 * ArrayLists, then starts the request. The response clears and refills those lists in place,
 * notifies the adapters, and builds a new pager adapter with its own timer. Tapping a pager or
 * neck item calls redirectToCategory, which stores the IDs on DashboardActivity, switches the
 * parent DashboardFragment's tab and broadcasts a refresh intent.
 */
package com.cytevan.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.cytevan.R
import com.cytevan.activity.DashboardActivity
import com.cytevan.adapter.HomeAdapter
import com.cytevan.adapter.HomeNeckAdapter
import com.cytevan.adapter.MediaPagerAdapter
import com.cytevan.dialog.ErrorDialog
import com.cytevan.dialog.InternetDialog
import com.cytevan.listener.ItemClickListener
import com.cytevan.listener.ScrollListener
import com.cytevan.listener.ServiceResponseListener
import com.cytevan.model.FeaturedOfferModel
import com.cytevan.model.HeaderModel
import com.cytevan.model.NeckModel
import com.cytevan.network.AppResponse
import com.cytevan.network.WebServiceResponse
import com.cytevan.prefs.Prefs
import com.cytevan.utils.OnSwipeTouchListener

import java.util.Timer
import java.util.TimerTask

import retrofit2.Call

/**
 * Must be hosted by an activity that is both a ScrollListener and a DashboardActivity, inside a
 * parent DashboardFragment, since each of these is cast without a check.
 */
class HomeFragment : androidx.fragment.app.Fragment() {

    /**
     * Assigned in onCreateView, so it is ready before onViewCreated builds the swipe listener with
     * it.
     */
    private lateinit var mContext: Context
    /**
     * Receives true once the bottom sheet has scrolled past 1000 pixels, false otherwise.
     */
    private lateinit var scrollListener: ScrollListener
    private lateinit var mAdapter: HomeAdapter
    private lateinit var neckAdapter: HomeNeckAdapter
    /**
     * The three lists are owned here and handed by reference to their adapters; they are cleared
     * and refilled rather than replaced, so the adapters keep seeing the same instances.
     */
    private var featuredList = ArrayList<FeaturedOfferModel>()
    private var neckList = ArrayList<NeckModel>()
    private var imageList = ArrayList<HeaderModel>()
    /**
     * Assigned only in autoScrollPager, that is, after the first successful response.
     */
    private lateinit var timer: Timer
    /**
     * Kept so the previous auto-scroll task can be cancelled before a new pager adapter starts
     * another.
     */
    private var timerTask: TimerTask? = null
    /**
     * The pending featured-list call, kept so onStop and onDestroy can cancel it and onStart can
     * check whether it was cancelled.
     */
    private var response: Call<AppResponse<ArrayList<FeaturedOfferModel>>>? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host does not implement ScrollListener.
        scrollListener = context as ScrollListener
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_home, container, false)
        // Throws ClassCastException if the host is not a DashboardActivity.
        mContext = activity as DashboardActivity
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both adapters are created before the request starts, because the response callback calls
        // notifyDataSetChanged on these lateinit fields.
        setHomeAdapter()
        setHomeNeckAdapter()

        // The overlay starts fully transparent and is faded in by the scroll listener below.
        requireView().findViewById<View>(R.id.viewOverlay).alpha = 0f

        getFeaturedListData()

        requireView().findViewById<NestedScrollView>(R.id.scrollViewBottomSheet).setOnScrollChangeListener(object : NestedScrollView.OnScrollChangeListener {
                override fun onScrollChange(
                    scrollView: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int
                ) {
                    try {
                        // Alpha grows linearly with scroll, for example scrollY 250 gives 0.25 and
                        // scrollY 1000 gives 1.0.
                        requireView().findViewById<View>(R.id.viewOverlay).alpha =
                            (scrollY / 1000f)
                        // The test is strictly greater than 1, so scrollY 1000 still reports false
                        // and 1001 reports true.
                        if ((scrollY / 1000f) > 1) {
                            scrollListener.scrollStateChanged(true)
                        } else {
                            scrollListener.scrollStateChanged(false)
                        }
                    } catch (e: IllegalStateException) {
                        e.printStackTrace()
                    }
                }
            })

        // Swipes on the bottom sheet page the header pager, which the sheet's own touch area would
        // otherwise not reach.
        requireView().findViewById<NestedScrollView>(R.id.scrollViewBottomSheet).setOnTouchListener(object : OnSwipeTouchListener(mContext) {
                override fun onSwipeLeft() {
                    super.onSwipeLeft()
                    // Wraps at the end: with 3 images, a left swipe at index 2 goes back to 0;
                    // with an empty list the bound is -1, so any position goes to 0.
                    if (requireView().findViewById<ViewPager>(R.id.mediaPager).currentItem >= imageList.size - 1) {
                        requireView().findViewById<ViewPager>(R.id.mediaPager).currentItem = 0
                    } else {
                        requireView().findViewById<ViewPager>(R.id.mediaPager).currentItem =
                            requireView().findViewById<ViewPager>(R.id.mediaPager).currentItem + 1
                    }
                    Log.e(
                        "Swipe Left",
                        "Swipe Left---" + requireView().findViewById<ViewPager>(R.id.mediaPager).currentItem
                    )
                }

                override fun onSwipeRight() {
                    super.onSwipeRight()
                    // Does not wrap: from index 1 or 0 it goes to 0, from index 3 it goes to 2.
                    if (requireView().findViewById<ViewPager>(R.id.mediaPager).currentItem <= 1) {
                        requireView().findViewById<ViewPager>(R.id.mediaPager).currentItem = 0
                    } else {
                        requireView().findViewById<ViewPager>(R.id.mediaPager).currentItem =
                            requireView().findViewById<ViewPager>(R.id.mediaPager).currentItem - 1
                    }
                    Log.e(
                        "Swipe Right",
                        "Swipe Right---" + requireView().findViewById<ViewPager>(R.id.mediaPager).currentItem
                    )
                }
            })

        requireView().findViewById<View>(R.id.viewOverlay).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                val currentPosition =
                    requireView().findViewById<ViewPager>(R.id.mediaPager).currentItem
            }
        })
    }

    private fun setHomeAdapter() {
        // Vertical list of featured offers; its adapter shares featuredList, which the response
        // refills.
        val linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            linearLayoutManager
        mAdapter = HomeAdapter(requireContext(), featuredList)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        // Turning nested scrolling off means the list does not start nested scrolls with its
        // parent.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled = false
    }

    private fun setHomeNeckAdapter() {
        // Horizontal strip of neck items; clicks go to clickListener, which routes through
        // redirectToCategory.
        val linearLayoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.recyclerNeck).layoutManager =
            linearLayoutManager
        neckAdapter = HomeNeckAdapter(requireContext(), neckList, clickListener)
        requireView().findViewById<RecyclerView>(R.id.recyclerNeck).adapter = neckAdapter
        requireView().findViewById<RecyclerView>(R.id.recyclerNeck).isNestedScrollingEnabled = false
    }

    /**
     * @param iCategoryId    ItemCatId
     * @param iSubCategoryID ItemSubCatId
     */
    private fun redirectToCategory(iCategoryId: String, iSubCategoryID: String) {
        // With both IDs set, the subcategory is stored as given and sent as an Int; with only a
        // category, it is stored as empty and sent as 0. An empty category, or one outside 1, 2,
        // 3, 4 and 13, matches nothing and does nothing. A non-numeric subcategory ID makes toInt
        // throw NumberFormatException.
        if (iCategoryId.isNotEmpty() && iSubCategoryID.isNotEmpty()) {
            // Each branch writes the IDs to DashboardActivity, switches the parent tab, then
            // broadcasts the refresh action. Example: category "3", subcategory "7" with
            // countryCode 10 selects tab 3 and broadcasts RefreshLeisure with CategoryId 3 and
            // SubCategoryId 7; any other country code selects tab 2.
            when (iCategoryId) {
                "1" -> {
                    (mContext as DashboardActivity).categoryId = iCategoryId
                    (mContext as DashboardActivity).subCategoryId = iSubCategoryID
                    (parentFragment as DashboardFragment).changeCurrentFragment(1)
                    activity?.sendBroadcast(
                        Intent("RefreshDining")
                            .putExtra("CategoryId", iCategoryId.toInt())
                            .putExtra("SubCategoryId", iSubCategoryID.toInt())
                    )
                }
                "2" -> {
                    (mContext as DashboardActivity).categoryId = iCategoryId
                    (mContext as DashboardActivity).subCategoryId = iSubCategoryID
                    // The tab index for this category depends on whether the saved country code is
                    // 10: 5 if so, else 4.
                    if (Prefs(mContext).countryCode == 10) {
                        (parentFragment as DashboardFragment).changeCurrentFragment(5)
                    } else {
                        (parentFragment as DashboardFragment).changeCurrentFragment(4)
                    }
                    activity?.sendBroadcast(
                        Intent("RefreshWellness")
                            .putExtra("CategoryId", iCategoryId.toInt())
                            .putExtra("SubCategoryId", iSubCategoryID.toInt())
                    )
                }
                "3" -> {
                    (mContext as DashboardActivity).categoryId = iCategoryId
                    (mContext as DashboardActivity).subCategoryId = iSubCategoryID
                    if (Prefs(mContext).countryCode == 10) {
                        (parentFragment as DashboardFragment).changeCurrentFragment(3)
                    } else {
                        (parentFragment as DashboardFragment).changeCurrentFragment(2)
                    }
                    activity?.sendBroadcast(
                        Intent("RefreshLeisure")
                            .putExtra("CategoryId", iCategoryId.toInt())
                            .putExtra("SubCategoryId", iSubCategoryID.toInt())
                    )
                }
                "4" -> {
                    (mContext as DashboardActivity).categoryId = iCategoryId
                    (mContext as DashboardActivity).subCategoryId = iSubCategoryID
                    if (Prefs(mContext).countryCode == 10) {
                        (parentFragment as DashboardFragment).changeCurrentFragment(4)
                    } else {
                        (parentFragment as DashboardFragment).changeCurrentFragment(3)
                    }
                    activity?.sendBroadcast(
                        Intent("RefreshRetails")
                            .putExtra("CategoryId", iCategoryId.toInt())
                            .putExtra("SubCategoryId", iSubCategoryID.toInt())
                    )
                }
                "13" -> {
                    (mContext as DashboardActivity).categoryId = iCategoryId
                    (mContext as DashboardActivity).subCategoryId = iSubCategoryID
                    // Category 13 only changes tab when the country code is 10; otherwise only the
                    // IDs are stored and the broadcast is sent.
                    if (Prefs(mContext).countryCode == 10) {
                        (parentFragment as DashboardFragment).changeCurrentFragment(2)
                    }
                    activity?.sendBroadcast(
                        Intent("RefreshDrinks")
                            .putExtra("CategoryId", iCategoryId.toInt())
                            .putExtra("SubCategoryId", iSubCategoryID.toInt())
                    )
                }
            }
        } else if (iCategoryId.isNotEmpty()) {
            // Same mapping as above, but no subcategory is given, so activity listeners receive
            // SubCategoryId 0.
            when (iCategoryId) {
                "1" -> {
                    (mContext as DashboardActivity).categoryId = iCategoryId
                    (mContext as DashboardActivity).subCategoryId = ""
                    (parentFragment as DashboardFragment).changeCurrentFragment(1)
                    activity?.sendBroadcast(
                        Intent("RefreshDining")
                            .putExtra("CategoryId", iCategoryId.toInt())
                            .putExtra("SubCategoryId", 0)
                    )
                }
                "2" -> {
                    (mContext as DashboardActivity).categoryId = iCategoryId
                    (mContext as DashboardActivity).subCategoryId = ""
                    if (Prefs(mContext).countryCode == 10) {
                        (parentFragment as DashboardFragment).changeCurrentFragment(5)
                    } else {
                        (parentFragment as DashboardFragment).changeCurrentFragment(4)
                    }
                    activity?.sendBroadcast(
                        Intent("RefreshWellness")
                            .putExtra("CategoryId", iCategoryId.toInt())
                            .putExtra("SubCategoryId", 0)
                    )
                }
                "3" -> {
                    (mContext as DashboardActivity).categoryId = iCategoryId
                    (mContext as DashboardActivity).subCategoryId = ""
                    if (Prefs(mContext).countryCode == 10) {
                        (parentFragment as DashboardFragment).changeCurrentFragment(3)
                    } else {
                        (parentFragment as DashboardFragment).changeCurrentFragment(2)
                    }
                    activity?.sendBroadcast(
                        Intent("RefreshLeisure")
                            .putExtra("CategoryId", iCategoryId.toInt())
                            .putExtra("SubCategoryId", 0)
                    )
                }
                "4" -> {
                    (mContext as DashboardActivity).categoryId = iCategoryId
                    (mContext as DashboardActivity).subCategoryId = ""
                    if (Prefs(mContext).countryCode == 10) {
                        (parentFragment as DashboardFragment).changeCurrentFragment(4)
                    } else {
                        (parentFragment as DashboardFragment).changeCurrentFragment(3)
                    }
                    activity?.sendBroadcast(
                        Intent("RefreshRetails")
                            .putExtra("CategoryId", iCategoryId.toInt())
                            .putExtra("SubCategoryId", 0)
                    )
                }
                "13" -> {
                    (mContext as DashboardActivity).categoryId = iCategoryId
                    (mContext as DashboardActivity).subCategoryId = iSubCategoryID
                    // iSubCategoryID is empty in this branch, so the stored value matches the
                    // other cases here.
                    if (Prefs(mContext).countryCode == 10) {
                        (parentFragment as DashboardFragment).changeCurrentFragment(2)
                    }
                    activity?.sendBroadcast(
                        Intent("RefreshDrinks")
                            .putExtra("CategoryId", iCategoryId.toInt())
                            .putExtra("SubCategoryId", 0)
                    )
                }
            }
        }
    }

    /**
     * Called on each successful response; a new adapter and a new timer are created every time.
     */
    private fun setImagePagerAdapter(list: ArrayList<HeaderModel>) {
        val adapter =
            MediaPagerAdapter(requireContext(), list, object : ItemClickListener {
                override fun onItemClick(position: Int, obj: Any?) {
                    try {
                        // Only IndexOutOfBoundsException is caught; a click object that is not a
                        // HeaderModel throws ClassCastException.
                        val headerModel = obj as HeaderModel
                        redirectToCategory(headerModel.iCategoryID, headerModel.iSubCategoryID)
                    } catch (e: IndexOutOfBoundsException) {
                        (parentFragment as DashboardFragment).changeCurrentFragment(0)
                        (context as DashboardActivity).showToast(
                            context!!,
                            "No Category found at this moment"
                        )
                        e.printStackTrace()
                    }
                }
            })
        requireView().findViewById<ViewPager>(R.id.mediaPager).adapter = adapter

        autoScrollPager(list)
    }

    private fun autoScrollPager(list: ArrayList<HeaderModel>) {
        // Runs on the Timer's background thread, so the page change is posted to the pager to run
        // on the UI thread.
        timerTask = object : TimerTask() {
            override fun run() {
                // view is null once the view is destroyed; requireView would then throw on this thread.
                val pager = view?.findViewById<ViewPager>(R.id.mediaPager)
                if (pager != null) {
                    pager.post(object : Runnable {
                        override fun run() {
                            try {
                                // The size check keeps the modulo from dividing by zero; with 3
                                // items, index 2 advances to (2 + 1) % 3 = 0.
                                if (list.size > 0) {
                                    requireView().findViewById<ViewPager>(R.id.mediaPager)
                                        .setCurrentItem(
                                            (requireView().findViewById<ViewPager>(R.id.mediaPager).currentItem + 1) % list.size
                                        )
                                }
                            } catch (e: IllegalStateException) {
                                e.printStackTrace()
                            }
                        }
                    })
                }
            }
        }
        timer = Timer()
        // First advance after 8 seconds, then every 8 seconds until the task or timer is
        // cancelled.
        timer.schedule(timerTask, 8000, 8000)
    }

    /************** WebServiceCall  ********************/
    private fun getFeaturedListData() {
        // When offline, a dialog is shown and no request is made, so response keeps its previous
        // value.
        if (!(activity as DashboardActivity).isNetworkAvailable(requireContext())) {
            InternetDialog(requireContext()).show()
            return
        }
        // The returned Call is stored so the lifecycle methods can cancel or resend it.
        response = WebServiceResponse.getInstance()
            .getFeaturedList(
                Prefs(requireContext()).countryCode,
                object : ServiceResponseListener {
                    override fun serviceResponse(
                        resStatus: Int?,
                        objectRes: Any?,
                        errorMessage: String?
                    ) {
                        // The callback can arrive after the fragment is detached; isAdded guards
                        // the requireView and context calls below.
                        if (isAdded) {
                            if ((requireView().findViewById<ProgressBar>(R.id.progress) != null)) {
                                requireView().findViewById<ProgressBar>(R.id.progress).visibility =
                                    View.GONE
                            }
                            // A null result only hides the progress bar; the lists and pager stay
                            // as they were.
                            if (objectRes != null) {
                                val mResponse = objectRes as AppResponse<*>
                                // The popup flag is saved for every non-null response, whatever
                                // its status.
                                Prefs(context!!).showPopUp = mResponse.showPopup
                                when (mResponse.status) {
                                    1 -> {
                                        if (timerTask != null) {
                                            // Stops the old auto-scroll task before
                                            // setImagePagerAdapter schedules a new one, so only
                                            // the newest task keeps advancing the pager.
                                            timerTask!!.cancel()
                                        }
                                        // headerImage and neckImage must be non-null on success,
                                        // or !! throws. New items replace what the lists held, so a
                                        // second load does not show them twice.
                                        imageList.clear()
                                        imageList.addAll(mResponse.headerImage!!)
                                        setImagePagerAdapter(imageList)
                                        neckList.clear()
                                        neckList.addAll(mResponse.neckImage!!)
                                        neckAdapter.notifyDataSetChanged()
                                        val list: ArrayList<FeaturedOfferModel> =
                                            mResponse.DATA as ArrayList<FeaturedOfferModel>
                                        featuredList.clear()
                                        featuredList.addAll(list)
                                        mAdapter.notifyDataSetChanged()
                                    }
                                    else -> {
                                        // Any status other than 1 shows the server error message,
                                        // which must be non-null here or !! throws.
                                        ErrorDialog(
                                            context!!,
                                            errorMessage!!,
                                            false
                                        ).show()
                                    }
                                }
                            }
                        }
                    }
                })
    }

    /**
     * Property initializers run at construction, so this exists before onViewCreated passes it to
     * HomeNeckAdapter.
     */
    private val clickListener = object : ItemClickListener {
        override fun onItemClick(position: Int, obj: Any?) {
            try {
                // As with the pager, only IndexOutOfBoundsException is handled; on it the parent
                // falls back to tab 0 and a toast is shown.
                val model: NeckModel = obj as NeckModel
                redirectToCategory(model.iCategoryID, model.iSubCategoryID)
            } catch (e: IndexOutOfBoundsException) {
                (parentFragment as DashboardFragment).changeCurrentFragment(0)
                (mContext as DashboardActivity).showToast(
                    mContext,
                    "No Category found at this moment"
                )
                e.printStackTrace()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // A request that onStop cancelled before the featured list came is sent again.
        if (response?.isCanceled == true && featuredList.isEmpty()) getFeaturedListData()
    }

    override fun onStop() {
        super.onStop()
        // The in-flight request is cancelled when the fragment stops; onStart sends it again.
        response?.cancel()
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // If no response ever succeeded, timer was never assigned; reading it throws
            // UninitializedPropertyAccessException, which the catch absorbs, and the response
            // cancel after it is then skipped.
            if (timerTask != null) {
                timerTask!!.cancel()
            }
            if (timer != null) {
                timer.cancel()
            }
            response?.cancel()
        } catch (e: UninitializedPropertyAccessException) {
            e.printStackTrace()
        }
    }

}
