/*
 * Drives the app's search, featured-group and offer-listing screens under Robolectric, as a new
 * user who stands at a fixed place with location granted. Each test builds the user's dashboard
 * through newUser, opens SearchActivity through the dashboard's search action, and waits for
 * asynchronous replies with Host.until. The row helpers run layoutOnly before reading a
 * RecyclerView, because only rows that have been laid out exist as its children. standIn asks the
 * listing call for every offer in a given order, and the tests use that as the order they expect
 * on screen.
 */
package com.cytevan

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cytevan.Screens.ask
import com.cytevan.Screens.layoutOnly
import com.cytevan.Screens.newUser
import com.cytevan.activity.DashboardActivity
import com.cytevan.activity.OfferDetailsActivity
import com.cytevan.activity.OfferListingActivity
import com.cytevan.activity.SearchActivity
import com.cytevan.activity.SearchOfferListingActivity
import com.cytevan.fragment.HomeFragment
import com.cytevan.host.Host
import com.cytevan.model.OfferModel
import com.cytevan.network.WebServiceResponse
import com.cytevan.utils.FlowLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        // The grant runs before every test body. withoutLocationSearchAndListingsStillLoad then
        // takes it back with denyPermissions, so that test alone runs without location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The device stands at Dubai Marina.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 25.0790; longitude = 55.1390 })
    }

    @Test
    fun j10SearchListsMatchesOpensEachKindAndKeepsRecentChips() {
        val dashboard = dashboard()
        var search = openSearch(dashboard)
        var list = search.findViewById<RecyclerView>(R.id.recyclerView)
        val ed = search.findViewById<EditText>(R.id.edSearch)
        Host.until("trending offers") { list.adapter!!.itemCount > 0 }
        assertEquals(View.VISIBLE, search.findViewById<View>(R.id.tvTrendingOffers).visibility)
        assertEquals(View.GONE, search.findViewById<View>(R.id.flowLayout).visibility)
        val later = listOf("Harbour Buffet Marina", "Buffets", "2 for 1 Seafood Buffet")
        // Seven offers are opened in all: four trending ones, then the three in later. The chips
        // keep only six, so the oldest trending title drops out. The filter keeps titles in later
        // from being opened twice.
        val trending = titles(search, list).filter { it !in later }.take(4)   // the user opens four trending offers first
        // The intent each tap starts is taken off with Host.nextIntent before the next tap, so the
        // later Host.next calls get the screens the later taps open.
        trending.forEach { row(search, list, it).performClick(); Host.nextIntent() }

        ed.setText("bu")
        list.scrollBy(0, list.height)   // the user scrolls what was shown
        // Two letters must bring no rows. Even after 1500 ms, and a scroll of the rows shown
        // before, the list stays empty.
        Host.settle(1500)
        assertEquals(emptyList<String>(), titles(search, list))
        ed.append("ffet")
        Host.until("matches") { list.adapter!!.itemCount > 0 }
        assertTrue(titles(search, list).containsAll(listOf("2 for 1 Seafood Buffet", "Harbour Buffet", "Buffets", "Harbour Buffet Marina")))
        // The search key empties the list at once, before the reply comes back. That is why
        // itemCount is 0 before the second wait.
        ed.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals(0, list.adapter!!.itemCount)
        Host.until("matches again") { list.adapter!!.itemCount > 0 }

        // Tapping the row twice leaves one entry for it among the recent chips, which the six-chip
        // assertion below relies on.
        repeat(2) { row(search, list, "Harbour Buffet Marina").performClick() }
        val outlet = Host.next(OfferDetailsActivity::class.java).intent
        assertEquals(listOf(21, 15, 11), listOf("DealId", "OutletId", "BrandId").map { outlet.getIntExtra(it, 0) })
        row(search, list, "Buffets").performClick()
        val sub = Host.next(OfferListingActivity::class.java).intent
        assertEquals(listOf(104, 1), listOf("SubCategory", "Category").map { sub.getIntExtra(it, 0) })
        row(search, list, "2 for 1 Seafood Buffet").performClick()
        val keyword = Host.next(SearchOfferListingActivity::class.java)
        assertEquals("tOffer", keyword.intent.getStringExtra("Offer"))
        val found = keyword.findViewById<RecyclerView>(R.id.recyclerView)
        Host.until("the keyword listing") { found.adapter!!.itemCount > 0 }
        assertEquals(listOf("2 for 1 Seafood Buffet"), titles(keyword, found))

        // A back press closes this SearchActivity. Opening search again builds a new one, so list
        // and the chips must be looked up again.
        search.onBackPressed()
        search = openSearch(dashboard)
        list = search.findViewById(R.id.recyclerView)
        val chips = search.findViewById<FlowLayout>(R.id.flowLayout)
        assertEquals(View.VISIBLE, chips.visibility)
        // Worked order: reversed, the seven titles begin "2 for 1 Seafood Buffet", "Buffets",
        // "Harbour Buffet Marina", followed by the trending titles newest first. take(6) keeps
        // those three and the three newest trending titles.
        assertEquals((trending + later).reversed().take(6),   // the six latest, newest first
            (0 until chips.childCount).map { (chips.getChildAt(it) as TextView).text.toString() })
        Host.until("trending offers") { list.adapter!!.itemCount > 0 }
        // The chip at index 1 is "Buffets", by the order above.
        chips.getChildAt(1).performClick()
        assertEquals("Buffets", search.findViewById<EditText>(R.id.edSearch).text.toString())
        assertEquals(View.GONE, chips.visibility)
        Host.until("the chip's matches") { titles(search, list).let { "Buffets" in it && "Harbour Buffet Marina" !in it } }
    }

    @Test
    fun j11ListingsPageSortAndOpenAFeaturedGroup() {
        val dashboard = dashboard()
        // HomeFragment sits inside another fragment, so the search runs through each top-level
        // fragment's child fragments.
        val homes = { dashboard.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<HomeFragment>() }
        Host.until("the home tab") { homes().isNotEmpty() }
        val home = homes().first().requireView().findViewById<RecyclerView>(R.id.recyclerView)
        Host.until("featured groups") { home.adapter!!.itemCount > 0 }
        layoutOnly(dashboard)
        // Taps the first card of the nested list in the home list's first row. That row only has
        // children after the layout pass above.
        home.getChildAt(0).findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0).performClick()
        val group = Host.next(SearchOfferListingActivity::class.java)
        val groupList = group.findViewById<RecyclerView>(R.id.recyclerView)
        Host.until("the group's offers") { groupList.adapter!!.itemCount == 8 }
        assertEquals("8 outlets", group.findViewById<TextView>(R.id.tvOutlets).text.toString())
        hearts(group, groupList, 6, 7)
        // Nearest again: while the place is found, the user scrolls the list.
        val groupSort = group.findViewById<SwitchCompat>(R.id.switchFilter)
        // While the group list reloads it may be hidden or only partly filled, so both visibility
        // and the full count of 8 are checked.
        val shown = { groupList.visibility == View.VISIBLE && groupList.adapter!!.itemCount == 8 }
        groupSort.performClick()
        Host.until("alphabetical order") { shown() }
        layoutOnly(group)
        groupSort.performClick()
        // The scroll happens after the second tap, while the nearest order is still loading. The
        // wait below then checks that the list comes back visible with all 8 rows.
        groupList.scrollBy(0, groupList.height)
        Host.until("nearest order") { shown() }
        group.onBackPressed()

        val search = openSearch(dashboard)
        val results = search.findViewById<RecyclerView>(R.id.recyclerView)
        search.findViewById<EditText>(R.id.edSearch).setText("buffet")
        Host.until("matches") { "Buffets" in titles(search, results) }
        row(search, results, "Buffets").performClick()
        val listing = Host.next(OfferListingActivity::class.java)
        val offers = listing.findViewById<RecyclerView>(R.id.offersRecycler)
        val chips = listing.findViewById<RecyclerView>(R.id.subCatRecycler)
        // Before "All" is picked, the sub-category shows 3 offers, and the chip list must hold
        // more than the one chip.
        Host.until("the sub-category's offers") { offers.adapter!!.itemCount == 3 && chips.adapter!!.itemCount > 1 }
        layoutOnly(listing)
        chips.getChildAt(0).performClick()   // "All"
        Host.until("the first page") { offers.adapter!!.itemCount == 21 }
        assertEquals("24 outlets", listing.findViewById<TextView>(R.id.tvOutlets).text.toString())
        // Expected orders come straight from the listing call. "alphabatic" is the sort key
        // exactly as it is passed.
        val nearest = standIn("nearest_outlet").map { it.tOffer }
        val alphabetical = standIn("alphabatic").map { it.tOffer }
        offers.scrollToPosition(20)
        // Two passes are needed: the first reaches the end and asks for the next page, and the
        // second is the following frame.
        layoutOnly(listing)   // the user reaches the end: the next page is asked for
        layoutOnly(listing)   // the next frame
        val grid = offers.layoutManager as GridLayoutManager
        // These are the View objects at each position through 19. View equality is identity, so
        // the check below proves the rows in view were not replaced when the page landed.
        val inView = (grid.findFirstVisibleItemPosition()..19).map { grid.findViewByPosition(it) }
        Host.until("the second page") { offers.adapter!!.itemCount == 25 }
        layoutOnly(listing)
        // the cards in view stay as they were, and the second page's rows follow them
        assertEquals(inView, (grid.findFirstVisibleItemPosition()..19).map { grid.findViewByPosition(it) })
        // Positions 18 to 23 must match the first six items of nearest.subList(18, 24), that is
        // nearest order from 18 up.
        assertEquals(nearest.subList(18, 24), (18..23).map { titleAt(listing, offers, it) })

        val sort = listing.findViewById<SwitchCompat>(R.id.switchFilter)
        assertTrue(sort.isEnabled)
        card(listing, offers, 3).findViewById<View>(R.id.ivFavourite).performClick()
        // The sort switch is tapped while the heart's reply for card 3 is still pending. The list
        // must still settle to 21 rows with alphabetical[0] first.
        sort.performClick()   // before the heart's answer
        Host.until("alphabetical order") { offers.adapter!!.itemCount == 21 && titleAt(listing, offers, 0) == alphabetical[0] }
        assertEquals(alphabetical.subList(0, 4), (0..3).map { titleAt(listing, offers, it) })
        sort.performClick()
        layoutOnly(listing)   // the frame after the tap, while the location is found
        Host.until("nearest first") { offers.adapter!!.itemCount == 21 && titleAt(listing, offers, 0) == nearest[0] }
        Host.settle(1000)
        // After another second of settling the count is still 21. Had the first page been loaded
        // twice, the count would be higher.
        assertEquals(21, offers.adapter!!.itemCount)   // one first page, not two

        hearts(listing, offers, 0, 1)
        val first = standIn("nearest_outlet")[0]
        // The change made by the hearts shows up in the listing call: the first offer's
        // isFavouriteOffer reads 1.
        assertEquals(1, standIn("nearest_outlet").first { it.iDealID == first.iDealID }.isFavouriteOffer)
        card(listing, offers, 0).performClick()
        // iDealID is a string, so it is turned into an Int to compare it with the DealId extra.
        assertEquals(first.iDealID!!.toInt(), Host.next(OfferDetailsActivity::class.java).intent.getIntExtra("DealId", 0))
    }

    @Test
    fun withoutLocationSearchAndListingsStillLoad() {
        // Denied before search opens, so the screen asks for permission and refuseLocation has a
        // request to answer.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val search = openSearch(dashboard())
        val results = search.findViewById<RecyclerView>(R.id.recyclerView)
        // Search must still fill its list once the request is refused.
        refuseLocation(search)
        Host.until("trending offers from the stored place") { results.adapter!!.itemCount > 0 }
        search.findViewById<EditText>(R.id.edSearch).setText("buffet")
        Host.until("matches") { "Buffets" in titles(search, results) }
        row(search, results, "Buffets").performClick()
        val listing = Host.next(OfferListingActivity::class.java)
        refuseLocation(listing)
        val offers = listing.findViewById<RecyclerView>(R.id.offersRecycler)
        Host.until("the sub-category's offers") { offers.adapter!!.itemCount == 3 }
        // Without location, the sort switch stays unchecked.
        assertFalse(listing.findViewById<SwitchCompat>(R.id.switchFilter).isChecked)
        // The adapter holds 3 items but only 2 titles come back. titles drops any row that has no
        // tvOfferTitle.
        assertEquals(listOf("2 for 1 Seafood Buffet", "Kids Eat Free"), titles(listing, offers))
    }

    /** The user refuses the location permission for good, as the system then answers the screen. */
    private fun refuseLocation(a: Activity) {
        // This is the shadow's record of the last permission request the screen made. The reply
        // uses its request code, and gives one PERMISSION_DENIED for each permission asked.
        val asked = shadowOf(a).lastRequestedPermission
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
    }

    /** A new user signs in, skips the membership number and the profile steps, and lands on the dashboard. */
    private fun dashboard() = newUser("t7-${System.nanoTime()}@example.com")

    private fun openSearch(dashboard: DashboardActivity): SearchActivity {
        // Lays the dashboard out first, so that the search action can be found and clicked.
        layoutOnly(dashboard)
        dashboard.findViewById<View>(R.id.actionSearch).performClick()
        return Host.next(SearchActivity::class.java)
    }

    private fun titles(a: Activity, rv: RecyclerView): List<String> {
        layoutOnly(a)
        // mapNotNull skips rows that have no tvOfferTitle, so a row without that view adds
        // nothing.
        return (0 until rv.childCount).mapNotNull { rv.getChildAt(it).findViewById<TextView>(R.id.tvOfferTitle)?.text?.toString() }
    }

    private fun row(a: Activity, rv: RecyclerView, title: String): View {
        layoutOnly(a)
        // first throws NoSuchElementException when no row that is laid out shows title.
        return (0 until rv.childCount).map { rv.getChildAt(it) }.first { it.findViewById<TextView>(R.id.tvOfferTitle).text == title }
    }

    private fun card(a: Activity, rv: RecyclerView, position: Int): View {
        // Scrolling to the position and then laying out gives the layout manager a view for it.
        // The !! fails if the position still has no view.
        rv.scrollToPosition(position)
        layoutOnly(a)
        return rv.layoutManager!!.findViewByPosition(position)!!
    }

    /** The user taps the hearts of two cards, the second before the first's answer: each card keeps its own. */
    private fun hearts(a: Activity, rv: RecyclerView, first: Int, second: Int) {
        // The reset clears earlier toasts, so the count of 2 below counts only these two hearts.
        ShadowToast.reset()
        for (p in listOf(first, second)) card(a, rv, p).findViewById<View>(R.id.ivFavourite).performClick()
        Host.until("the hearts' answers") { ShadowToast.shownToastCount() == 2 }
        assertEquals("Added to your favourites", ShadowToast.getTextOfLatestToast())
        // Each card is scrolled back into view to read its own heart. A reply going to the wrong
        // card would leave one heart unselected.
        assertTrue(listOf(first, second).all { card(a, rv, it).findViewById<View>(R.id.ivFavourite).isSelected })
    }

    /**
     * Goes through card, so the position is scrolled into view before its title is read.
     */
    private fun titleAt(a: Activity, rv: RecyclerView, position: Int) =
        card(a, rv, position).findViewById<TextView>(R.id.tvOfferTitle).text.toString()

    /** All of UAE's dining offers as the stand-in orders them from the device's place, asked through the app's own call. */
    @Suppress("UNCHECKED_CAST")
    private fun standIn(sortBy: String) =
        ask { WebServiceResponse.getInstance().getOfferListing("25.079", "55.139", 10, 0, 100, 1, 0, sortBy, it) }.DATA as List<OfferModel>
}
