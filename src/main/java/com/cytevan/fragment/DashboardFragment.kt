/*
 * Shows a dashboard for the user's stored country: a ViewPager with a Home page plus one page per
 * category from the server, a tab strip over it, and a bottom sheet listing countries.
 * onCreateView reads the requested tab from the "CurrentItem" argument. onViewCreated starts the
 * async category request and wires the view; when categories arrive, the pager, tabs and icons are
 * built, setUpView runs again, and the tab is selected. The toolbar belongs to the host
 * DashboardActivity and is shared with it: page changes recolour it and update the activity's
 * pagerPosition. Toolbar taps open or close the country sheet only on Home, and choosing a
 * different country saves it in Prefs and restarts the activity.
 */
package com.cytevan.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.cytevan.R
import com.cytevan.activity.DashboardActivity
import com.cytevan.adapter.CountryAdapter
import com.cytevan.dialog.InternetDialog
import com.cytevan.listener.ItemClickListener
import com.cytevan.listener.ServiceResponseListener
import com.cytevan.model.CategoryModel
import com.cytevan.model.CountryDataModel
import com.cytevan.network.AppResponse
import com.cytevan.network.WebServiceResponse
import com.cytevan.prefs.Prefs
import kotlinx.android.synthetic.main.fragment_dashboard.view.*

class DashboardFragment : Fragment(), View.OnClickListener {
    // Set in onCreateView and cast to DashboardActivity throughout, so the host must be that
    // activity or every cast throws.
    private lateinit var mContext: Context
    private var countryList = ArrayList<CountryDataModel>()
    private var categoryList = ArrayList<CategoryModel>()
    private lateinit var bottomSheetBehaviour: BottomSheetBehavior<LinearLayout>
    // Page index taken from the "CurrentItem" argument; it is applied again once the category
    // pages exist.
    private var currentItem: Int = 0


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_dashboard, container, false)
        mContext = activity as DashboardActivity
        // getInt returns 0 when the key is absent, so a missing key selects Home; only a null
        // arguments bundle makes the !! throw.
        currentItem = arguments?.getInt("CurrentItem")!!
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getCategoryList()
        setUpView()
        requireView().mPager.currentItem = currentItem
    }

    // Switches the visible page; it takes effect only once the category response has filled the
    // pager.
    fun changeCurrentFragment(pos: Int) {
        requireView().mPager.currentItem = pos
    }

    private fun setUpView() {
        // The bottomSheet view must carry a BottomSheetBehavior in the layout, otherwise from()
        // throws.
        bottomSheetBehaviour = BottomSheetBehavior.from(requireView().bottomSheet)

        init()

        (mContext as DashboardActivity).toolbar.setNavigationOnClickListener {
            // pagerPosition is kept up to date by onPageSelected below, so the sheet opens from
            // the toolbar only while Home (page 0) is showing.
            if ((mContext as DashboardActivity).pagerPosition == 0) {
                toggleBottomSheet(bottomSheetBehaviour)
            }
        }

        (mContext as DashboardActivity).toolbar.setOnClickListener {
            if ((mContext as DashboardActivity).pagerPosition == 0) {
                toggleBottomSheet(bottomSheetBehaviour)
            }
        }

        // Home plus at most five category pages makes six pages, so a limit of 5 keeps every page
        // alive while swiping.
        requireView().mPager.offscreenPageLimit = 5
        requireView().mPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                //Do nothing
            }

            override fun onPageSelected(position: Int) {
                (mContext as DashboardActivity).pagerPosition = position
                // Home gets a fully transparent toolbar; every other page gets toolbar_color.
                if (position == 0) {
                    (mContext as DashboardActivity).toolbar.setBackgroundColor(Color.parseColor("#00000000"))
                } else {
                    // Resources.getColor(int, Theme) exists only from API 23, so older devices use
                    // the one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        (mContext as DashboardActivity).toolbar.setBackgroundColor(resources!!.getColor(R.color.toolbar_color, null))
                    } else {
                        (mContext as DashboardActivity).toolbar.setBackgroundColor(resources!!.getColor(R.color.toolbar_color))
                    }

                }
            }

            override fun onPageScrollStateChanged(state: Int) {
                //Do nothing
            }
        })
    }

    // anyModel must be a CountryDataModel with a numeric iCountryID, or the cast or toInt throws.
    // Picking the stored country only toggles the sheet; picking another stores it and restarts
    // the activity.
    private val countryClickListener = object : ItemClickListener {
        override fun onItemClick(position: Int, anyModel: Any?) {
            val countryData = anyModel as CountryDataModel
            if (Prefs(mContext).countryCode != countryData.iCountryID.toInt()) {
                Prefs(mContext).countryCode = countryData.iCountryID.toInt()
                refreshPage()
            }
            toggleBottomSheet(bottomSheetBehaviour)
        }
    }

    // Marks the model whose id text matches the stored code, e.g. "113" against 113, so the
    // adapter can show the current country. Other models keep whatever isSelection they already
    // had.
    private fun setUpCountryList() {
        for (model in countryList) {
            if (model.iCountryID.equals(Prefs(mContext).countryCode.toString(), ignoreCase = true)) {
                model.isSelection = true
            }
        }


        requireView().bottomSheet.recyclerView.setHasFixedSize(true)
        // A horizontal strip; nested scrolling is turned off below so the RecyclerView does not
        // pass scrolls to the bottom sheet.
        val layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
        requireView().bottomSheet.recyclerView.layoutManager = layoutManager
        val countryAdapter = CountryAdapter(mContext, countryList, countryClickListener)
        requireView().bottomSheet.recyclerView.adapter = countryAdapter
        requireView().bottomSheet.recyclerView.isNestedScrollingEnabled = false
    }

    // Maps the stored country code to a title and logo, for example 113 gives "IN" with the ind
    // logo. Any code other than 10, 12, 113 or 31 falls back to the AE title and logo.
    private fun init() {
        // set the toolbar title and country image here
        if (Prefs(mContext).countryCode == 10) {
            (mContext as DashboardActivity).setToolbarTitle("AE")
            (mContext as DashboardActivity).toolbar.setLogo(R.drawable.ae)
        } else if (Prefs(mContext).countryCode == 12) {
            (mContext as DashboardActivity).setToolbarTitle("OM")
            (mContext as DashboardActivity).toolbar.setLogo(R.drawable.om)
        } else if (Prefs(mContext).countryCode == 113) {
            (mContext as DashboardActivity).setToolbarTitle("IN")
            (mContext as DashboardActivity).toolbar.setLogo(R.drawable.ind)
        } else if (Prefs(mContext).countryCode == 31) {
            (mContext as DashboardActivity).setToolbarTitle("BH")
            (mContext as DashboardActivity).toolbar.setLogo(R.drawable.bh)
        } else {
            (mContext as DashboardActivity).setToolbarTitle("AE")
            (mContext as DashboardActivity).toolbar.setLogo(R.drawable.ae)
        }
        // Fetches countries only while the list is empty. Because setUpView runs twice, a second
        // request can start if the first has not yet returned.
        if (countryList.size <= 0) {
            getCountryList()
        }
    }

    private fun toggleBottomSheet(bottomSheetBehaviour: BottomSheetBehavior<LinearLayout>) {
        // Every state other than expanded, such as collapsed, dragging or hidden, goes to
        // expanded; expanded goes to collapsed.
        if (bottomSheetBehaviour.state != BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehaviour.state = BottomSheetBehavior.STATE_EXPANDED
        } else {
            bottomSheetBehaviour.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    // Home is always page 0 and gets a CategoryId argument of 0. Category pages follow the server
    // order and are chosen by id, e.g. "13" gives a DrinksFragment titled with the server's name.
    // Other ids have already been filtered out in getCategoryList.
    private fun setupViewPager(viewPager: ViewPager, categoryList: ArrayList<CategoryModel>) {
        val adapter = ViewPagerAdapter(childFragmentManager)
        adapter.addFrag(HomeFragment(), "HOME", 0)
        for (model in categoryList) {
            if (model.iCategoryID == "1") {
                adapter.addFrag(DiningFragment(), model.vCategoryName)
            } else if (model.iCategoryID == "13") {
                adapter.addFrag(DrinksFragment(), model.vCategoryName)
            } else if (model.iCategoryID == "3") {
                adapter.addFrag(EntertainmentFragment(), model.vCategoryName)
            } else if (model.iCategoryID == "4") {
                adapter.addFrag(LifestyleFragment(), model.vCategoryName)
            } else if (model.iCategoryID == "2") {
                adapter.addFrag(WellnessFragment(), model.vCategoryName)
            }
        }
        viewPager.adapter = adapter
    }

    // Keeps two parallel lists, fragments and titles, that addFrag appends to together, so index n
    // in both is page n.
    private inner class ViewPagerAdapter internal constructor(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        private val mFragmentList: MutableList<Fragment> = ArrayList()
        private val mFragmentTitleList: MutableList<String> = ArrayList()

        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        internal fun addFrag(fragment: Fragment, title: String, categoryId: Int) {
            val bundle = Bundle()
            bundle.putInt("CategoryId", categoryId)
            fragment.arguments = bundle
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }

        /**
         * Unlike the other overload, this one sets no arguments on the fragment.
         */
        internal fun addFrag(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return mFragmentTitleList[position]
        }
    }

    private fun setupTabIcons(categoryList: ArrayList<CategoryModel>) {
        // Tab 0 is always Home. Category i gets tab i + 1, which lines up because categoryList holds
        // only the categories that setupViewPager gives a page.
        requireView().tabLayout.getTabAt(0)!!.setIcon(R.drawable.home_selector)
        // Icons are chosen by category name, not id. Any name other than Dining, Drinks, Leisure
        // or Retail, ignoring case, gets the wellness icon.
        val size = categoryList.size
        for (i in 0 until size) {
            if (categoryList[i].vCategoryName.equals("Dining", ignoreCase = true)) {
                requireView().tabLayout.getTabAt(i + 1)!!.setIcon(R.drawable.dining_selector)
            } else if (categoryList[i].vCategoryName.equals("Drinks", ignoreCase = true)) {
                requireView().tabLayout.getTabAt(i + 1)!!.setIcon(R.drawable.drinks_selector)
            } else if (categoryList[i].vCategoryName.equals("Leisure", ignoreCase = true)) {
                requireView().tabLayout.getTabAt(i + 1)!!.setIcon(R.drawable.leisure_selector)
            } else if (categoryList[i].vCategoryName.equals("Retail", ignoreCase = true)) {
                requireView().tabLayout.getTabAt(i + 1)!!.setIcon(R.drawable.lifestyle_selector)
            } else {
                requireView().tabLayout.getTabAt(i + 1)!!.setIcon(R.drawable.wellness_selector)
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
        }
    }


    // CLEAR_TASK with NEW_TASK empties the current task, so the new DashboardActivity is the only
    // one left. It starts again and reads the newly stored country from Prefs.
    private fun refreshPage() {
        val intent = Intent(mContext, DashboardActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        (mContext as DashboardActivity).overridePendingTransition(0, 0)
        mContext.startActivity(intent)
    }

    private fun getCategoryList() {
        // When offline, only the dialog is shown; the pager stays without pages until the view is
        // made again.
        if (!(mContext as DashboardActivity).isNetworkAvailable(mContext)) {
            InternetDialog(mContext).show()
            return
        }
        WebServiceResponse.getInstance().getCategoryList(Prefs(mContext).countryCode, object : ServiceResponseListener {
            override fun serviceResponse(resStatus: Int?, objectRes: Any?, errorMessage: String?) {
                // The reply can arrive after the fragment has left its activity; returning then
                // avoids requireView on a view that is gone. A null response is dropped the same
                // way.
                if (!isAdded || objectRes == null) {
                    return
                }
                val response = objectRes as AppResponse<*>
                // Only status 1 builds the pages; any other status leaves the pager as it is.
                if (response.status == 1) {
                    val data = response.DATA as ArrayList<CategoryModel>
                    // Replaced, not appended, when the view is made again; only the ids that get a page.
                    categoryList.clear()
                    categoryList.addAll(data.filter { it.iCategoryID in listOf("1", "13", "3", "4", "2") })
                    // The pager must have its adapter before setupWithViewPager creates the tabs,
                    // and the tabs must exist before setupTabIcons calls getTabAt.
                    setupViewPager(requireView().mPager, categoryList)
                    requireView().tabLayout.setupWithViewPager(requireView().mPager)
                    setupTabIcons(categoryList)
                    // Runs init again, refreshing the toolbar title and logo and requesting
                    // countries if they have still not arrived.
                    setUpView()
                    // The tab asked for in "CurrentItem" (a shortcut's), now that the pager has pages.
                    requireView().mPager.currentItem = currentItem
                }
            }
        })
    }

    private fun getCountryList() {
        // Unlike the category request, being offline here returns with no dialog, leaving the
        // country sheet empty.
        if (!(mContext as DashboardActivity).isNetworkAvailable(mContext)) {
            return
        }
        WebServiceResponse.getInstance().getCountryList(object : ServiceResponseListener {
            override fun serviceResponse(resStatus: Int?, objectRes: Any?, errorMessage: String?) {
                if (!isAdded || objectRes == null) {
                    return
                }
                val response = objectRes as AppResponse<*>
                if (response.status == 1) {
                    // Clearing first means a repeated request replaces the list instead of
                    // doubling it before the adapter is rebuilt.
                    countryList.clear()
                    val data = response.DATA as ArrayList<CountryDataModel>
                    countryList.addAll(data)
                    setUpCountryList()
                }
            }
        })
    }
}
