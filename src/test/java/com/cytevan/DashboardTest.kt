package com.cytevan

import android.Manifest
import android.content.pm.PackageManager
import android.content.pm.ShortcutManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.cytevan.Screens.ask
import com.cytevan.Screens.current
import com.cytevan.Screens.layout
import com.cytevan.Screens.open
import com.cytevan.Screens.user
import com.cytevan.activity.BuyMembershipActivity
import com.cytevan.activity.DashboardActivity
import com.cytevan.activity.HowItWorksActivity
import com.cytevan.activity.SearchActivity
import com.cytevan.activity.SearchOfferListingActivity
import com.cytevan.activity.SplashVideoActivity
import com.cytevan.activity.TermsConditionActivity
import com.cytevan.dialog.DynamicPopUpDialog
import com.cytevan.dialog.InternetDialog
import com.cytevan.dialog.PermissionDialog
import com.cytevan.fcm.FirebaseIdService
import com.cytevan.fragment.DashboardFragment
import com.cytevan.fragment.DiningFragment
import com.cytevan.fragment.EditProfileFragment
import com.cytevan.fragment.EntertainmentFragment
import com.cytevan.fragment.HomeFragment
import com.cytevan.fragment.MyFavouritesFragment
import com.cytevan.fragment.MyWalletFragment
import com.cytevan.fragment.RecommendOutletFragment
import com.cytevan.fragment.RedemptionHistoryFragment
import com.cytevan.fragment.WellnessFragment
import com.cytevan.host.BackendPlugin
import com.cytevan.host.Host
import com.cytevan.model.OfferModel
import com.cytevan.network.WebServiceResponse
import com.cytevan.payment.PaymentService
import com.cytevan.prefs.Prefs
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.util.concurrent.PausedExecutorService
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** J7: the shell around the tabs, for a user who signed in and opens the app. */
    @Test
    fun dashboardShowsThePopUpsRegistersTheDeviceAndOpensEachScreen() {
        val email = "j7-${System.nanoTime()}@example.com"
        val dashboard = openDashboard(email, "fcm-$email")
        val dash = dashboard.get()

        // The server's pop-ups, one after the other.
        for (title in listOf("Welcome aboard", "New: holidays")) {
            Host.until("the pop-up $title") {
                (ShadowDialog.getLatestDialog() as? DynamicPopUpDialog)?.takeIf { it.isShowing }
                    ?.findViewById<TextView>(R.id.textViewTitle)?.text == title
            }
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvClose).performClick()
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        // The device's token and advertising id reach the server.
        val adId = AdvertisingIdClient.getAdvertisingIdInfo(app).id
        Host.until("the device's registration") { "DEVICE of $email: token fcm-$email, UDID $adId" in BackendPlugin.lines() }
        assertEquals(adId, user().UDID)

        // Toolbar: search opens SearchActivity; profile opens the drawer.
        val toolbar = dash.findViewById<Toolbar>(R.id.toolbar)
        toolbar.menu.performIdentifierAction(R.id.actionSearch, 0)
        assertEquals(SearchActivity::class.java.name, Host.nextIntent()!!.component!!.className)
        val drawer = dash.findViewById<DrawerLayout>(R.id.drawerView)
        val nav = dash.findViewById<NavigationView>(R.id.nav_view)
        toolbar.menu.performIdentifierAction(R.id.actionProfile, 0)
        frames(dash)
        assertTrue(drawer.isDrawerOpen(nav))

        // Each drawer item opens its screen.
        fun pick(id: Int) = nav.menu.performIdentifierAction(id, 0).also { frames(dash) }
        for ((id, screen) in listOf(R.id.actionFavourite to MyFavouritesFragment::class.java,
                R.id.actionMyWallet to MyWalletFragment::class.java, R.id.actionHistory to RedemptionHistoryFragment::class.java,
                R.id.actionMyProfile to EditProfileFragment::class.java, R.id.actionRecommend to RecommendOutletFragment::class.java,
                R.id.actionHome to DashboardFragment::class.java)) {
            pick(id)
            assertTrue(screen.isInstance(current(dash)))
        }
        for ((id, screen) in listOf(R.id.actionWork to HowItWorksActivity::class.java,
                R.id.actionTerms to TermsConditionActivity::class.java, R.id.actionBuyMembership to BuyMembershipActivity::class.java)) {
            pick(id)
            val opened = Host.nextIntent()!!
            assertEquals(screen.name, opened.component!!.className)
            if (screen == HowItWorksActivity::class.java) assertFalse(opened.getBooleanExtra("IsFromRegister", true))
        }
        pick(R.id.actionNeedHelp)
        assertTrue(ShadowDialog.getLatestDialog() is PermissionDialog && ShadowDialog.getLatestDialog().isShowing)
        assertFalse(drawer.isDrawerOpen(nav))

        // Back from a drawer screen comes home; back at home asks before leaving.
        pick(R.id.actionHistory)
        dash.onBackPressed()
        Host.idle()
        assertTrue(current(dash) is DashboardFragment)
        dash.onBackPressed()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Are you sure want to exit the app?", ask.findViewById<TextView>(android.R.id.message)!!.text.toString())
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        Host.idle()
        assertFalse(ask.isShowing || dash.isFinishing)

        // Dark (the default) to light: stored, applied, and the dashboard comes back in it.
        toolbar.menu.performIdentifierAction(R.id.actionProfile, 0)
        frames(dash)
        val theme = dash.findViewById<SwitchCompat>(R.id.switchTheme)
        assertTrue(theme.isChecked)
        forgetOtherActivities(dash)
        tap(theme)
        val lightDashboard = open(DashboardActivity::class.java)
        val light = lightDashboard.get()
        assertTrue(dash.isFinishing)
        assertFalse(Prefs(app).isNightMode)
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        assertFalse(light.findViewById<SwitchCompat>(R.id.switchTheme).isChecked)
        assertEquals(Configuration.UI_MODE_NIGHT_NO, light.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        light.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle()
        assertTrue(light.isFinishing)
        // Gone, as on a device, so that no later test in this JVM meets them when the theme changes again.
        lightDashboard.pause().stop().destroy()
        dashboard.pause().stop().destroy()
    }

    /** J7: each launcher shortcut opens the dashboard on its own tab (in the UAE, Drinks comes after Dining). */
    @Test
    fun launcherShortcutsOpenTheDashboardOnTheirTab() {
        openDashboard("shortcut-${System.nanoTime()}@example.com")
        val shortcuts = app.getSystemService(ShortcutManager::class.java).dynamicShortcuts
        assertEquals(listOf("shortcut1", "shortcut2", "shortcut3", "shortcut4"), shortcuts.map { it.id }.sorted())
        for ((offers, tab) in listOf("Dining" to "Dining", "Leisure" to "Leisure", "Retail" to "Retail", "Wellness" to "Wellness")) {
            val opened = Host.launch(DashboardActivity::class.java, shortcuts.single { it.intent!!.getStringExtra("Offers") == offers }.intent)
            Host.until("the $tab tab") { opened.pager().adapter?.getPageTitle(opened.pager().currentItem) == tab }
        }
    }

    /** J7: "Buy membership" stays for a user without a membership and goes once the membership runs. */
    @Test
    fun buyMembershipShowsOnlyWithoutACurrentMembership() {
        val unpaid = PaymentService.processor
        PaymentService.processor = PaymentService.Processor { _, _, _, callback ->
            callback.onResult(PaymentService.Result(true, "test-${System.nanoTime()}", "paid", "Paid"))
        }
        try {
            val dashboard = openDashboard("member-${System.nanoTime()}@example.com")
            val buyItem = dashboard.get().findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.actionBuyMembership)
            Host.settle(500)
            assertTrue(buyItem.isVisible)
            dashboard.get().findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.actionBuyMembership, 0)
            dashboard.pause().stop()
            val buy = Host.next(BuyMembershipActivity::class.java)
            Host.until("the prices") { buy.findViewById<TextView>(R.id.tvMonthly).text.contains("49") }
            buy.findViewById<View>(R.id.tvMonthly).performClick()
            Host.until("the membership to be paid") { buy.isFinishing }
            dashboard.restart().resume()
            Host.until("the item to go") { !buyItem.isVisible }
        } finally {
            PaymentService.processor = unpaid
        }
    }

    /** J8: home's tabs, banners and groups, and the country switcher. */
    @Test
    fun homeShowsTabsBannersAndGroupsAndSwitchesCountry() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val dashboard = openDashboard("j8-${System.nanoTime()}@example.com")
        val dash = dashboard.get()
        // Home again from the drawer: the user steps away as soon as its page is there, its offers still on their way,
        // and comes back (the looper's messages taken one at a time, as on a device).
        Screens.drawer(dash, R.id.actionFavourite)
        dash.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.actionHome, 0)
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 20000
        while (current(dash).let { it !is DashboardFragment || it.childFragmentManager.fragments.none { p -> p is HomeFragment } }
                && System.currentTimeMillis() < end)
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
        dashboard.pause().stop()
        Host.settle(300)
        dashboard.restart().resume()
        Host.until("the category tabs") { dash.tabs().tabCount == 6 }
        assertEquals(listOf("HOME", "Dining", "Drinks", "Leisure", "Retail", "Wellness"), dash.tabTitles())
        assertTrue((0 until 6).all { dash.tabs().getTabAt(it)!!.icon != null })

        val home = dash.tab<HomeFragment>().requireView()
        val header = home.findViewById<ViewPager>(R.id.mediaPager)
        Host.until("the header banners") { header.adapter?.count == 3 }
        assertEquals(2, home.findViewById<RecyclerView>(R.id.recyclerNeck).adapter!!.itemCount)
        val groups = home.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(3, groups.adapter!!.itemCount)

        // The first header banner (Dining, Fine Dining) opens the Dining tab on Fine Dining.
        layout(dash)
        (0 until header.childCount).map { header.getChildAt(it) }.single { it.left == header.scrollX }
            .findViewById<View>(R.id.ivImage).performClick()
        assertEquals(1, dash.pager().currentItem)
        val dining = dash.tab<DiningFragment>()
        Host.until("the Fine Dining offers") { dining.offerList.isNotEmpty() }
        Host.settle(500)
        assertEquals(listOf("11", "12", "13", "14", "5", "6"), dining.offerList.map { it.iDealID!! }.sorted())

        // Back on home: swipes page the header, which also advances by itself.
        dash.tabs().getTabAt(0)!!.select()
        val sheet = home.findViewById<View>(R.id.scrollViewBottomSheet)
        swipe(sheet, 300f, 50f)
        assertEquals(1, header.currentItem)
        swipe(sheet, 50f, 300f)
        assertEquals(0, header.currentItem)
        Host.until("the header to advance by itself", 12000) { header.currentItem == 1 }

        // A featured group opens its listing.
        layout(dash)
        groups.getChildAt(0).findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0).performClick()
        val listing = Host.nextIntent()!!
        assertEquals(SearchOfferListingActivity::class.java.name, listing.component!!.className)
        assertEquals(1, listing.getIntExtra("GroupId", 0))

        // The country switcher: Oman is stored and the dashboard starts again on it.
        val oman = switchCountry(dash, "12")
        assertEquals(12, Prefs(app).countryCode)
        assertEquals("OM", oman.toolbar.title.toString())
        assertSame(ContextCompat.getDrawable(oman, R.drawable.om)!!.constantState, oman.toolbar.logo.constantState)
        Host.until("Oman's tabs") { oman.tabs().tabCount == 5 }
        assertEquals(listOf("HOME", "Dining", "Leisure", "Retail", "Wellness"), oman.tabTitles())
    }

    /** J9: a category tab sorted by distance from the device, paged on scroll, by sub-category, alphabetically; the heart. */
    @Test
    fun categoryTabPagesSortsAndKeepsFavourites() {
        val dashboard = openDashboard("j9-${System.nanoTime()}@example.com")
        val dash = dashboard.get()
        Host.until("the category tabs") { dash.tabs().tabCount == 6 }
        val locations = app.getSystemService(LocationManager::class.java)
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 25.0785; longitude = 55.134 })

        // Opening Dining asks for location; once granted, the nearest offers come first.
        dash.tabs().getTabAt(1)!!.select()
        val ask = shadowOf(dash).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in ask.requestedPermissions)
        shadowOf(app).grantPermissions(*ask.requestedPermissions)
        dash.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, IntArray(ask.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        val dining = dash.tab<DiningFragment>()
        val view = dining.requireView()
        Host.until("the first page") { dining.offerList.size == 20 }
        assertEquals("24 outlets", view.findViewById<TextView>(R.id.tvOutlets).text.toString())
        assertEquals("25.0785", Prefs(app).latitude)
        val distances = dining.offerList.map { it.min_dist!!.toDouble() }
        assertEquals(distances.sorted(), distances)
        assertEquals("JBR", dining.offerList[0].vAreaName)

        // Scrolling to the end brings the next page.
        layout(dash)
        val grid = view.findViewById<RecyclerView>(R.id.offersRecycler)
        grid.scrollBy(0, 100000)
        Host.until("the second page") { dining.offerList.size == 24 }
        assertEquals(24, dining.offerList.map { it.iDealID }.toSet().size)

        // A sub-category chip lists its offers.
        val chips = view.findViewById<RecyclerView>(R.id.subCatRecycler)
        chips.scrollToPosition(3)
        layout(dash)
        (0 until chips.childCount).map { chips.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.tvTitle).text == "Cafes" }.performClick()
        Host.until("the cafes") { dining.offerList.isNotEmpty() }
        Host.settle(500)
        assertEquals(listOf("10", "9"), dining.offerList.map { it.iDealID!! }.sorted())

        // Alphabetical, from the stored location.
        chips.scrollToPosition(0)
        layout(dash)
        chips.getChildAt(0).performClick()
        Host.until("all the offers") { dining.offerList.size == 20 }
        val sort = view.findViewById<Switch>(R.id.switchFilter)
        assertTrue(sort.isChecked)
        sort.performClick()
        Host.until("the alphabetical list") { sort.isEnabled && dining.offerList.size == 20 }
        val titles = dining.offerList.map { it.tOffer!!.lowercase() }
        assertEquals(titles.sorted(), titles)
        assertEquals("JBR", dining.offerList.first { it.iBrandID == "4" }.vAreaName)

        // The heart adds a favourite that the server keeps, and takes it away again; two hearts tapped at once keep both.
        layout(dash)
        fun heart(position: Int) = grid.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.ivFavourite)
        val first: OfferModel = dining.offerList[0]
        val second: OfferModel = dining.offerList[1]
        heart(0).performClick()
        heart(1).performClick()
        Host.until("the favourites") { first.isFavouriteOffer == 1 && second.isFavouriteOffer == 1 }
        assertEquals("Added to your favourites", ShadowToast.getTextOfLatestToast())
        assertEquals(setOf(first.iDealID, second.iDealID), favourites().toSet())
        layout(dash)
        heart(0).performClick()
        Host.until("the favourite to go") { first.isFavouriteOffer == 0 }
        assertEquals(listOf(second.iDealID), favourites())

        // Nearest again, right after a heart: each offer once, nearest first, while the emptied list is drawn; scrolling still pages.
        layout(dash)
        heart(0).performClick()
        sort.performClick()
        layout(dash)
        Host.until("the nearest list") { sort.isEnabled }
        Host.settle(500)
        assertEquals(20, dining.offerList.size)
        val nearest = dining.offerList.map { it.min_dist!!.toDouble() }
        assertEquals(nearest.sorted(), nearest)
        layout(dash)
        grid.scrollBy(0, 100000)
        Host.until("the second page") { dining.offerList.size == 24 }

        // A heart tapped just before the user leaves the app: its reply comes after the tab is gone.
        grid.getChildAt(0).findViewById<View>(R.id.ivFavourite).performClick()
        dashboard.pause().stop().destroy()
        Host.settle(500)
    }

    /** J9: one sub-category says "coming soon"; offline, a tab says so and refresh reloads its own category; no offers, an empty state. */
    @Test
    fun categoryTabsShowComingSoonOfflineAndRefresh() {
        val oman = switchCountry(openDashboard("j9b-${System.nanoTime()}@example.com").get(), "12")
        Host.until("Oman's tabs") { oman.tabs().tabCount == 5 }
        val leisure = oman.tab<EntertainmentFragment>().requireView()
        Host.until("coming soon") { leisure.findViewById<View>(R.id.llComingSoon).visibility == View.VISIBLE }

        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        oman.tabs().getTabAt(4)!!.select()
        val ask = shadowOf(oman).lastRequestedPermission
        oman.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, IntArray(ask.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        val wellness = oman.tab<WellnessFragment>()
        val view = wellness.requireView()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.llNoInternet).visibility)

        shadowOf(connectivity).setActiveNetworkInfo(network)
        view.findViewById<View>(R.id.tvRefresh).performClick()
        Host.until("the wellness offers") { wellness.offerList.isNotEmpty() }
        assertEquals(listOf("39"), wellness.offerList.map { it.iDealID })
        assertEquals("1 outlets", view.findViewById<TextView>(R.id.tvOutlets).text.toString())

        // Leisure has no offers in Oman: with location refused, it lists alphabetically and finds none.
        oman.tabs().getTabAt(2)!!.select()
        Host.until("the empty list") { leisure.findViewById<View>(R.id.llNoOutlet).visibility == View.VISIBLE }
        assertEquals(View.INVISIBLE, leisure.findViewById<View>(R.id.tvOutlets).visibility)
    }

    /** J7: the connection drops while the dashboard still looks up the advertising id: it says so, and stays up. */
    @Test
    fun connectionDropsWhileTheDashboardLooksUpTheAdvertisingId() {
        val lookup = PausedExecutorService()
        ShadowPausedAsyncTask.overrideExecutor(lookup)
        val dash = openDashboard("j7c-${System.nanoTime()}@example.com", "fcm-j7c").get()
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        lookup.runAll()
        Host.idle()
        assertTrue(ShadowDialog.getShownDialogs().any { it is InternetDialog && it.isShowing })
        assertFalse(dash.isFinishing)
    }

    /** A new user signs in (log-in and OTP), the FCM token arrives, and the user opens the app: splash, then the dashboard. */
    private fun openDashboard(email: String, token: String? = null): ActivityController<DashboardActivity> {
        Host.signIn(email)
        Host.until("the sign-in") { Host.nextIntent() != null }
        token?.let { Robolectric.setupService(FirebaseIdService::class.java).onNewToken(it) }
        Host.launch(SplashVideoActivity::class.java)
        Host.advance(3000)
        return open(DashboardActivity::class.java)
    }

    /**
     * Activities that earlier tests in this JVM left open (a device starting the app has none) would be recreated by a
     * change of night mode, in a context that no longer holds their receivers: AppCompat forgets all but [keep].
     */
    private fun forgetOtherActivities(keep: DashboardActivity) {
        val delegates = AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates")
            .apply { isAccessible = true }.get(null) as MutableCollection<*>
        delegates.removeAll { (it as WeakReference<*>).get() !== keep.delegate }
    }

    /** Opens the country sheet from the toolbar, picks the country and follows the dashboard's restart. */
    private fun switchCountry(dash: DashboardActivity, countryId: String): DashboardActivity {
        dash.tabs().getTabAt(0)?.select()
        dash.toolbar.performClick()
        Host.advance(1000)
        val sheet = dash.home().requireView().findViewById<View>(R.id.bottomSheet)
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(sheet).state)
        val countries = sheet.findViewById<RecyclerView>(R.id.recyclerView)
        Host.until("the countries") { countries.adapter?.itemCount == 5 }
        val order = listOf("10", "12", "31", "113", "13")
        countries.scrollToPosition(order.indexOf(countryId))
        layout(dash)
        countries.findViewHolderForAdapterPosition(order.indexOf(countryId))!!.itemView.findViewById<View>(R.id.cardView).performClick()
        return Host.next(DashboardActivity::class.java)
    }

    private fun DashboardActivity.home() = supportFragmentManager.fragments.filterIsInstance<DashboardFragment>().single()
    private inline fun <reified F : Fragment> DashboardActivity.tab(): F = home().childFragmentManager.fragments.filterIsInstance<F>().single()
    private fun DashboardActivity.tabs() = home().requireView().findViewById<TabLayout>(R.id.tabLayout)
    private fun DashboardActivity.pager() = home().requireView().findViewById<ViewPager>(R.id.mPager)
    private fun DashboardActivity.tabTitles() = (0 until tabs().tabCount).map { tabs().getTabAt(it)!!.text.toString() }

    /** The deal ids of the user's favourites as the server holds them. */
    private fun favourites(): List<String?> =
        (ask { WebServiceResponse.getInstance().getFavouriteList(Prefs(app).latitude, Prefs(app).longitude, it) }.DATA as List<*>?).orEmpty()
            .map { (it as OfferModel).iDealID }

    /** A second of frames drawn, which runs the screen's animations (a drawer sliding in or out). */
    private fun frames(activity: DashboardActivity) {
        layout(activity)
        val decor = activity.window.decorView
        val canvas = Canvas(Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888))
        repeat(60) {
            Host.advance(16)
            decor.draw(canvas)
        }
    }

    /** A finger's tap on [view]. */
    private fun tap(view: View) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
        Host.idle()
    }

    /** A quick horizontal swipe across [view]. */
    private fun swipe(view: View, fromX: Float, toX: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 100f, 0))
        Host.idle()
    }
}
