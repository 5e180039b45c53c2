/*
 * Drives the offer details screen the way a user would: from a dashboard category card, from
 * search, from a tapped push notification, and then through the gate in front of redeeming an
 * offer. Every test starts with the permissions and GPS fix that setUp gives, and that fix is what
 * puts the Marina outlet first in the outlet lists. The helpers part, row and texts click a tab or
 * scroll a row into view, then run a layout pass before reading it, because a RecyclerView only
 * has views for rows it has bound. One test replaces PaymentService.processor, and tearDown puts
 * back the value captured when the test instance was built.
 */
package com.cytevan

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.cytevan.Screens.current
import com.cytevan.Screens.layout
import com.cytevan.Screens.newUser
import com.cytevan.activity.BillAmountActivity
import com.cytevan.activity.BuyMembershipActivity
import com.cytevan.activity.DashboardActivity
import com.cytevan.activity.EnterMembershipActivity
import com.cytevan.activity.MerchantCodeActivity
import com.cytevan.activity.OfferDetailsActivity
import com.cytevan.activity.RedeemptionHistoryActivity
import com.cytevan.activity.SearchActivity
import com.cytevan.activity.ThankYouActivity
import com.cytevan.fcm.FirebaseIdService
import com.cytevan.fragment.DashboardFragment
import com.cytevan.fragment.DiningFragment
import com.cytevan.fragment.MenuFragment
import com.cytevan.fragment.OffersFindUsFragment
import com.cytevan.fragment.OffersInfoFragment
import com.cytevan.fragment.TermsConditionFragment
import com.cytevan.host.Host
import com.cytevan.payment.PaymentService
import com.cytevan.prefs.Prefs
import com.google.android.material.tabs.TabLayout
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// A common phone's screen: the default 320x470 leaves the menu's outlet list no room under its pager.
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class OfferDetailsTest {
    /**
     * A getter, not a stored value: each read calls RuntimeEnvironment.getApplication() again, so
     * it returns the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read when JUnit builds the instance for a test method, so it holds the processor in place
     * before that test could replace it.
     */
    private val unpaid = PaymentService.processor

    @After
    fun tearDown() {
        // PaymentService.processor is shared static state; without this reset, the
        // always-successful processor from the gate test would remain for every later test in the
        // run.
        PaymentService.processor = unpaid
    }

    @Before
    fun setUp() {
        // Granted before any screen starts: location for the nearest-first outlet order, and
        // CALL_PHONE so the call icon can start the ACTION_CALL intent the first test asserts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE)
        // The device stands on Dubai Marina's walk, by Olive Grove's Marina outlet.
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Both providers start on; the first test turns the network provider off midway to show
        // that the order still holds with GPS alone.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // Stamped with the current clock; a new Location otherwise carries time 0.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 25.0801; longitude = 55.1400; time = System.currentTimeMillis()
        })
    }

    @Test
    fun categoryCardAndSearchOpenTheDealWithItsFourPartsAndFindUsNearestFirst() {
        // The nanoTime suffix gives every run its own address, so sign-up never meets an account
        // from an earlier run.
        val dashboard = newUser("j12-${System.nanoTime()}@example.com")
        val home = current(dashboard) as DashboardFragment
        val tabs = home.requireView().findViewById<TabLayout>(R.id.tabLayout)
        // The tabs arrive after the dashboard shows, so the click waits until a second tab exists;
        // tab index 1 must hold the dining list that the lookup below expects.
        Host.until("category tabs") { tabs.tabCount > 1 }
        tabs.getTabAt(1)!!.view.performClick()
        // single() fails if the child fragment manager holds no DiningFragment or more than one.
        val dining = home.childFragmentManager.fragments.filterIsInstance<DiningFragment>().single()
        // Waits on the fragment's data rather than its views: the brand must be in offerList
        // before its position can be found.
        Host.until("dining offers") { dining.offerList.any { it.vBrandName == "Olive Grove" } }
        val card = dining.offerList.first { it.vBrandName == "Olive Grove" }
        // indexOf gives the card's adapter position only if the recycler shows offerList in the
        // same order; row scrolls that position into view before the click.
        row(dashboard, dining.requireView().findViewById(R.id.offersRecycler), dining.offerList.indexOf(card)).performClick()

        val details = Host.next(OfferDetailsActivity::class.java)
        // The brand name is filled once the deal has loaded, and every read below depends on that.
        Host.until("the offer's details") { details.findViewById<TextView>(R.id.tvBrandName).text.isNotEmpty() }
        assertEquals("Olive Grove", details.findViewById<TextView>(R.id.tvBrandName).text.toString())
        assertEquals("Dubai Marina", details.findViewById<TextView>(R.id.tvLocation).text.toString())
        // Tab 0 is the info part; the amount, the three amenities and the three offers are this
        // brand deal's data.
        val info = part<OffersInfoFragment>(details, 0).requireView()
        assertEquals("AED 180 for two", info.findViewById<TextView>(R.id.tvAmount).text.toString())
        assertEquals(3, info.findViewById<RecyclerView>(R.id.amenitiesRecyclerView).adapter!!.itemCount)
        val offers = info.findViewById<RecyclerView>(R.id.recyclerView)
        // The first offer row carries the same title as the dashboard card that was tapped.
        assertEquals(card.vDealTitle, texts(details, offers, R.id.tvOfferTitle).first())
        assertEquals(3, offers.adapter!!.itemCount)
        val menu = part<MenuFragment>(details, 1).requireView()
        assertEquals(3 + 2, menu.findViewById<ViewPager>(R.id.imagePager).adapter!!.count) // three menu pages and the loop's two twins
        // Outlets are ordered by distance from the simulated fix, which stands at the Marina, so
        // Marina comes before Downtown.
        assertEquals(listOf("Dubai Marina", "Downtown Dubai"), texts(details, menu.findViewById(R.id.findRecyclerView), R.id.tvOutletAddress))
        // Tab 2 holds the terms as one text block with one rule per line; lines() splits it so the
        // first rule and the count can be checked.
        val terms = part<TermsConditionFragment>(details, 2).requireView().findViewById<TextView>(R.id.tvTerms).text.toString()
        assertEquals("Valid for dine-in only", terms.lines().first())
        assertEquals(5, terms.lines().size)
        // Tab 3 repeats the outlet list, in the same nearest-first order as the menu tab.
        val findUs = part<OffersFindUsFragment>(details, 3).requireView().findViewById<RecyclerView>(R.id.findRecyclerView)
        assertEquals(listOf("Dubai Marina", "Downtown Dubai"), texts(details, findUs, R.id.tvOutletAddress))
        // The call icon of row 0, the Marina outlet, starts a call to that outlet's number.
        row(details, findUs, 0).findViewById<View>(R.id.ivCall).performClick()
        // The !! makes a missing started intent fail the test here.
        val call = Host.nextIntent()!!
        assertEquals(Intent.ACTION_CALL to "tel:+97140000101", call.action to call.dataString)

        // A new user has no membership: the offer leads to the membership shop.
        details.findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!.view.performClick()
        // The offers recycler read earlier is reused; row scrolls it and lays it out again after
        // the tab switch.
        row(details, offers, 0).performClick()
        Host.next(BuyMembershipActivity::class.java)

        // Search: the Downtown outlet opens the same brand there, and find-us still puts the Marina first,
        // with the GPS alone on.
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        // The toolbar's search action, clicked through the activity's shadow, opens the search
        // screen.
        shadowOf(dashboard).clickMenuItem(R.id.actionSearch)
        val search = Host.next(SearchActivity::class.java)
        // Setting the text alone runs the query; no submit is pressed.
        search.findViewById<AppCompatEditText>(R.id.edSearch).setText("Olive Grove Downtown")
        val results = search.findViewById<RecyclerView>(R.id.recyclerView)
        // Each poll lays out the screen again, because results land later and
        // findViewHolderForAdapterPosition only sees rows a layout pass has bound. The wait ends
        // only when the Downtown outlet is first, not on any result.
        Host.until("search results") {
            layout(search)
            results.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.tvOfferTitle)?.text?.contains("Downtown") == true
        }
        row(search, results, 0).performClick()
        // Row 0 is the Downtown result, so this details screen opens for that outlet rather than
        // for the brand's first one.
        val there = Host.next(OfferDetailsActivity::class.java)
        // Waits on the location field, since that is the value that differs from the first
        // opening.
        Host.until("the outlet's details") { there.findViewById<TextView>(R.id.tvLocation).text.isNotEmpty() }
        assertEquals("Olive Grove" to "Downtown Dubai", there.findViewById<TextView>(R.id.tvBrandName).text.toString() to
                there.findViewById<TextView>(R.id.tvLocation).text.toString())
        val menuThere = part<MenuFragment>(there, 1).requireView().findViewById<RecyclerView>(R.id.findRecyclerView)
        // Even when opened at Downtown, both lists keep Marina first: the order follows the
        // device's position, now taken from GPS only, and not the outlet that was opened.
        assertEquals(listOf("Dubai Marina", "Downtown Dubai"), texts(there, menuThere, R.id.tvOutletAddress))
        val findUsThere = part<OffersFindUsFragment>(there, 3).requireView().findViewById<RecyclerView>(R.id.findRecyclerView)
        assertEquals(listOf("Dubai Marina", "Downtown Dubai"), texts(there, findUsThere, R.id.tvOutletAddress))
    }

    @Test
    fun pushStoresTheTokenAndItsNotificationOpensTheDeal() {
        // Signing in with a fresh account lands on the membership entry screen, which Host.next
        // confirms before the service is used.
        Host.signIn("j23-${System.nanoTime()}@example.com")
        Host.next(EnterMembershipActivity::class.java)
        // setupService builds the service and runs its create step, as the system would before
        // delivering a token.
        val service = Robolectric.setupService(FirebaseIdService::class.java)
        // A new token must be written to Prefs.deviceToken at once, which the next line reads
        // back.
        service.onNewToken("fcm-token-j23")
        assertEquals("fcm-token-j23", Prefs(app).deviceToken)

        val image = System.getProperty("backend.url")!!.substringBefore("ws20.04/") + "img/brand-9.png"
        // The data payload carries title, message, image URL and DealID; DealID is what makes the
        // tap open the deal.
        service.onMessageReceived(RemoteMessage.Builder("app@fcm").addData("title", "Pasta night")
            .addData("message", "2 for 1 pasta tonight").addData("image_url", image).addData("DealID", "17").build())
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // single() requires exactly one posted notification.
        val shown = notifications.allNotifications.single()
        // Title and text come from the payload; no subtext is set, so that extra reads null.
        assertEquals(listOf("Pasta night", "2 for 1 pasta tonight", null),
            listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT, Notification.EXTRA_SUB_TEXT).map { shown.extras.getCharSequence(it)?.toString() })
        // A picture extra shows that the image URL was loaded into the notification's big-picture
        // style.
        assertNotNull(shown.extras.get(Notification.EXTRA_PICTURE))
        assertTrue(shadowOf(shown.contentIntent).isImmutable) // the app targets API 34, where it must say
        // The tap is played by launching the intent saved in the content PendingIntent; shown then
        // waits for the brand name.
        val details = shown(Host.launch(OfferDetailsActivity::class.java, shadowOf(shown.contentIntent).savedIntent))
        // Deal 17 is a different brand from the first test's, so this shows that the payload's
        // DealID was followed.
        assertEquals("Pasta Fresca", details.findViewById<TextView>(R.id.tvBrandName).text.toString())
        val offers = part<OffersInfoFragment>(details, 0).requireView().findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals("Buy one pasta, get one free", texts(details, offers, R.id.tvOfferTitle).first())

        // Without a deal the tap opens the dashboard.
        service.onMessageReceived(RemoteMessage.Builder("app@fcm").addData("title", "News").addData("message", "New offers").build())
        // After the second post the manager still holds only one notification, so single()
        // requires the new one to have taken the first one's place.
        val plain = notifications.allNotifications.single()
        assertEquals("News", plain.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // With no DealID, the content intent's component is the dashboard rather than the details
        // screen.
        assertEquals(DashboardActivity::class.java.name, shadowOf(plain.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun aDeliveryDealExplainsDeliveryAndAGoneDealSaysSo() {
        Host.signIn("j12r-${System.nanoTime()}@example.com")
        Host.next(EnterMembershipActivity::class.java)
        // Deal 23 is a delivery deal; once it shows, the latest dialog is the delivery
        // explanation, and its first line is checked.
        shown(openDealFromNotification("23"))
        assertEquals("How delivery works", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvDesc1).text.lines().first())

        // 999 has no deal behind it; the screen must still open, and then refuse.
        val gone = openDealFromNotification("999")
        Host.until("the stand-in's refusal") { ShadowToast.getTextOfLatestToast() == "This offer is no longer available" }
        // No adapter on the details pager means no tabs were built for the missing deal.
        assertEquals(null, gone.findViewById<ViewPager>(R.id.viewPager).adapter)
    }

    @Test
    fun theOfferGateLetsANewMemberThroughAndRefusesUsedUpOffers() {
        Host.signIn("j12g-${System.nanoTime()}@example.com")
        Host.next(EnterMembershipActivity::class.java)
        val grill = shown(openDealFromNotification("13"))
        val offers = part<OffersInfoFragment>(grill, 0).requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Tapping an offer as a non-member must open the purchase screen.
        row(grill, offers, 0).performClick()
        val buy = Host.next(BuyMembershipActivity::class.java)
        // Replaced before the price is tapped, with a processor that always answers success and a
        // new payment ID each time; tearDown restores the original.
        PaymentService.processor = PaymentService.Processor { _, _, _, answer ->
            answer.onResult(PaymentService.Result(true, "pay-${System.nanoTime()}", "paid", "Paid")) }
        // Prices load later; a monthly price containing 49 shows that they are on screen.
        Host.until("the prices") { buy.findViewById<TextView>(R.id.tvMonthly).text.contains("49") }
        buy.findViewById<View>(R.id.tvMonthly).performClick()
        // The purchase screen finishes once the payment is accepted.
        Host.until("the payment") { buy.isFinishing }
        // Robolectric does not route results between activities on its own, so the purchase
        // screen's result is handed to the details screen as the system would hand it; after this,
        // taps on offers go to the merchant code screen.
        shadowOf(grill).receiveResult(buy.intent, shadowOf(buy).resultCode, null)

        // Now a member: each offer goes to the merchant's code; redeem the steak (one coupon) and the drink (one a day).
        for (position in 0..1) {
            row(grill, offers, position).performClick()
            // Typing the code is enough to move on to the bill screen; no button is pressed.
            Host.next(MerchantCodeActivity::class.java).findViewById<AppCompatEditText>(R.id.edMerchantCode).setText("8813")
            val bill = Host.next(BillAmountActivity::class.java)
            // A bill of 300 is submitted for each offer, so both offers count as redeemed before
            // the deal is opened again.
            bill.findViewById<AppCompatEditText>(R.id.edAmount).setText("300")
            bill.findViewById<View>(R.id.tvSubmit).performClick()
            Host.next(ThankYouActivity::class.java)
        }

        // Opened afresh, so the offers show their state after the two redemptions.
        val again = shown(openDealFromNotification("13"))
        val used = part<OffersInfoFragment>(again, 0).requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Row 0, whose only coupon is used, answers with a dialog.
        row(again, used, 0).performClick()
        assertEquals("Sorry, You have redeemed all available vouchers for this merchant.",
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvDesc).text.toString())
        // Row 1, already used today, answers with a toast, and as the next line checks, it starts
        // nothing.
        row(again, used, 1).performClick()
        assertEquals("Sorry, this deal is not available at this time. Please try again later", ShadowToast.getTextOfLatestToast())
        assertEquals(null, Host.nextIntent())
        val info = part<OffersInfoFragment>(again, 0).requireView()
        // The info tab now names the last visit and leads to the redemption history.
        assertTrue(info.findViewById<TextView>(R.id.tvHistory).text.startsWith("You last visited on"))
        info.findViewById<View>(R.id.cardHistory).performClick()
        Host.next(RedeemptionHistoryActivity::class.java)
    }

    /** The user taps a push notification about [dealId]. */
    private fun openDealFromNotification(dealId: String): OfferDetailsActivity {
        // Builds the service and posts a message whose only routing data is the deal ID.
        Robolectric.setupService(FirebaseIdService::class.java).onMessageReceived(RemoteMessage.Builder("app@fcm")
            .addData("title", "Tonight").addData("message", "A deal for you").addData("DealID", dealId).build())
        // single() needs exactly one notification here; a second call in the same test works only
        // because each post leaves just the latest notification.
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // Launches the intent held by the notification's PendingIntent, as the system does when
        // the user taps it.
        return Host.launch(OfferDetailsActivity::class.java, shadowOf(shown.contentIntent).savedIntent)
    }

    private fun shown(details: OfferDetailsActivity): OfferDetailsActivity {
        // Returns the same activity once its brand name is filled, so callers can chain on it.
        Host.until("the deal's details") { details.findViewById<TextView>(R.id.tvBrandName).text.isNotEmpty() }
        return details
    }

    /** Opens the details screen's tab [index] as the user does, and returns its part once shown. */
    private inline fun <reified T : Fragment> part(details: OfferDetailsActivity, index: Int): T {
        // Clicking the tab's view follows the same path as a touch; idle then runs posted work,
        // and layout measures the page so its views can be read.
        details.findViewById<TabLayout>(R.id.tabLayout).getTabAt(index)!!.view.performClick()
        Host.idle()
        layout(details)
        // single() fails if the fragment manager holds no fragment of type T, or more than one.
        return details.supportFragmentManager.fragments.filterIsInstance<T>().single()
    }

    /** The row the user sees at [position], scrolled into view. */
    private fun row(activity: Activity, list: RecyclerView, position: Int): View {
        // scrollToPosition only requests the scroll; the layout pass that follows binds the row,
        // and the !! fails if the row is still unbound.
        list.scrollToPosition(position)
        layout(activity)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun texts(activity: Activity, list: RecyclerView, id: Int): List<String> =
        (0 until list.adapter!!.itemCount).map { row(activity, list, it).findViewById<TextView>(id).text.toString() }
}
