package com.cytevan

import android.Manifest
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cytevan.activity.BuyMembershipActivity
import com.cytevan.activity.DashboardActivity
import com.cytevan.activity.EnterMembershipActivity
import com.cytevan.activity.MerchantCodeActivity
import com.cytevan.activity.OfferDetailsActivity
import com.cytevan.activity.UserBirthdayActivity
import com.cytevan.activity.UserGenderActivity
import com.cytevan.activity.UserNationalityActivity
import com.cytevan.activity.UserSpendActivity
import com.cytevan.activity.UserStatusActivity
import com.cytevan.host.Host
import com.cytevan.listener.ServiceResponseListener
import com.cytevan.model.UserModel
import com.cytevan.network.AppResponse
import com.cytevan.network.WebServiceResponse
import com.cytevan.payment.PaymentService
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.squareup.picasso.PicassoProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MembershipTest {
    @Before
    fun setUp() = Member.setUp()

    @After
    fun tearDown() = Member.tearDown()

    @Test
    fun aPaidPurchaseAtTheGateMakesTheUserAMember() {
        val dashboard = Member.signUp("j16")
        val details = Member.openOffer(dashboard, "Dining", "2 for 1 Main Courses")
        val buy = Member.tapOfferFor(details.get(), "Buy one main course, get one free", BuyMembershipActivity::class.java).get()
        assertTrue(buy.intent.getBooleanExtra("FromDetail", false))
        assertEquals("Monthly: AED 49", buy.text(R.id.tvMonthly))
        assertEquals("Yearly: AED 399", buy.text(R.id.tvYearly))
        Member.applyPromo(buy, "month25")
        assertEquals("Monthly: AED 25 (was AED 49)", buy.text(R.id.tvMonthly))
        assertEquals("Yearly: AED 399", buy.text(R.id.tvYearly))

        val asked = ArrayList<String>()
        Member.paid(asked) {
            buy.findViewById<View>(R.id.tvMonthly).performClick()
            Host.until("the purchase") { buy.isFinishing }
        }
        assertEquals(listOf("AED 25"), asked)
        assertEquals(Activity.RESULT_OK, shadowOf(buy).resultCode)
        shadowOf(details.get()).receiveResult(buy.intent, shadowOf(buy).resultCode, shadowOf(buy).resultIntent)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your membership is active until"))

        // The gate is open: the offer now leads to the merchant's code.
        Member.tapOfferFor(details.get(), "Buy one main course, get one free", MerchantCodeActivity::class.java)
        val expiry = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(Member.profile().dExpiredDate!!)!!
        val inAMonth = Calendar.getInstance().apply { add(Calendar.MONTH, 1) }.timeInMillis
        assertTrue(Math.abs(expiry.time - inAMonth) < 120_000)

        // Back on the dashboard, the drawer no longer offers a membership.
        Member.back(dashboard)
        Host.until("the drawer's Buy membership to hide") { !Member.buyItem(dashboard.get()).isVisible }
    }

    @Test
    fun anUnpaidAnswerLeavesTheUserAsTheyWere() {
        val dashboard = Member.signUp("j16u")
        assertTrue(Member.buyItem(dashboard.get()).isVisible)
        val fromDrawer = Member.drawerBuy(dashboard)
        assertEquals("Monthly: AED 49", fromDrawer.text(R.id.tvMonthly))
        Member.applyPromo(fromDrawer, "")
        assertEquals("Please enter a promo code", ShadowToast.getTextOfLatestToast())
        Member.applyPromo(fromDrawer, "NOPE")
        assertEquals("This promo code is not valid", ShadowToast.getTextOfLatestToast())
        Member.applyPromo(fromDrawer, "WELCOME20")
        assertEquals("Yearly: AED 319 (was AED 399)", fromDrawer.text(R.id.tvYearly))
        fromDrawer.findViewById<View>(R.id.tvYearly).performClick()
        Host.until("the payment's answer") { ShadowToast.getTextOfLatestToast()?.startsWith("Payment not completed") == true }
        assertEquals("Payment not completed: The payment of AED 319 did not go through: no payment service is available",
            ShadowToast.getTextOfLatestToast())
        assertFalse(fromDrawer.isFinishing)
        fromDrawer.onBackPressed()
        Member.back(dashboard)
        assertEquals("", Member.profile().dExpiredDate.orEmpty())
        assertTrue(Member.buyItem(dashboard.get()).isVisible)

        val details = Member.openOffer(dashboard, "Dining", "2 for 1 Main Courses")
        val atGate = Member.tapOfferFor(details.get(), "Buy one main course, get one free", BuyMembershipActivity::class.java).get()
        assertEquals("Yearly: AED 399", atGate.text(R.id.tvYearly))
        atGate.findViewById<View>(R.id.tvMonthly).performClick()
        Host.until("the payment's answer") { ShadowToast.getTextOfLatestToast()?.contains("AED 49 did not go through") == true }
        atGate.onBackPressed()
        shadowOf(details.get()).receiveResult(atGate.intent, shadowOf(atGate).resultCode, shadowOf(atGate).resultIntent)
        // Still behind the gate, and no membership on the server.
        Member.tapOfferFor(details.get(), "Buy one main course, get one free", BuyMembershipActivity::class.java)
        assertEquals("", Member.profile().dExpiredDate.orEmpty())
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
}

/** What the tests of a member's jobs share: signing up, reaching an offer, and buying a membership at its gate. */
internal object Member {
    private val app get() = RuntimeEnvironment.getApplication()

    fun setUp() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 25.1972   // Downtown Dubai
            longitude = 55.2744
            time = System.currentTimeMillis()
        })
    }

    private var unpaid: PaymentService.Processor? = null

    fun tearDown() {
        unpaid?.let { PaymentService.processor = it }
        unpaid = null
    }

    /** Runs [block] with a payment service that pays, noting each amount asked in [asked]. */
    fun paid(asked: MutableList<String> = ArrayList(), block: () -> Unit) {
        unpaid = unpaid ?: PaymentService.processor
        PaymentService.processor = PaymentService.Processor { amount, currency, _, callback ->
            asked.add("$currency $amount")
            callback.onResult(PaymentService.Result(true, "test-${System.nanoTime()}", "paid", "Paid $currency $amount"))
        }
        try {
            block()
        } finally {
            PaymentService.processor = unpaid!!
            unpaid = null
        }
    }

    /** As Host.next, but keeps the screen's controller, to take it through the rest of its life. */
    fun <T : Activity> open(cls: Class<T>): ActivityController<T> {
        var intent: android.content.Intent? = null
        Host.until("${cls.simpleName} to start") {
            intent = Host.nextIntent()?.takeIf { it.component?.className == cls.name } ?: intent
            intent != null
        }
        return Robolectric.buildActivity(cls, intent).setup()
    }

    fun layout(a: Activity) {
        val dm = a.resources.displayMetrics
        a.window.decorView.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY))
        a.window.decorView.layout(0, 0, dm.widthPixels, dm.heightPixels)
        Host.idle()
    }

    /** A new user signs in, skips the membership number and the profile steps, and reaches the dashboard. */
    fun signUp(who: String): ActivityController<DashboardActivity> {
        Host.signIn("$who-${System.nanoTime()}@example.com")
        for (step in listOf(EnterMembershipActivity::class.java, UserBirthdayActivity::class.java,
                UserNationalityActivity::class.java, UserGenderActivity::class.java, UserStatusActivity::class.java,
                UserSpendActivity::class.java))
            Host.next(step).findViewById<View>(R.id.tvSkip).performClick()
        return open(DashboardActivity::class.java)
    }

    /** The user taps the category's tab and the card titled [card]; returns the offer's screen, loaded. */
    fun openOffer(dashboard: ActivityController<DashboardActivity>, tab: String, card: String): ActivityController<OfferDetailsActivity> {
        val d = dashboard.get()
        val tabs = d.findViewById<TabLayout>(R.id.tabLayout)
        Host.until("the category tabs") { (0 until tabs.tabCount).any { tabs.getTabAt(it)!!.text.toString() == tab } }
        val index = (0 until tabs.tabCount).first { tabs.getTabAt(it)!!.text.toString() == tab }
        tabs.getTabAt(index)!!.view.performClick()
        layout(d)
        val pager = d.findViewById<View>(R.id.mPager)
        val page = d.supportFragmentManager.findFragmentById(R.id.container)!!.childFragmentManager
            .findFragmentByTag("android:switcher:${pager.id}:$index")!!
        val list = page.requireView().findViewById<RecyclerView>(R.id.offersRecycler)
        var cardView: View? = null
        Host.until("the card $card") {
            layout(d)
            cardView = (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.tvOfferTitle)?.text?.toString() == card }
            if (cardView == null && list.childCount > 0) list.scrollBy(0, list.height / 2)
            cardView != null
        }
        away(dashboard)
        cardView!!.performClick()
        val details = open(OfferDetailsActivity::class.java)
        Host.until("the offer's details") {
            layout(details.get())
            details.get().supportFragmentManager.fragments.any { it is com.cytevan.fragment.OffersInfoFragment }
        }
        return details
    }

    /** The user taps the offer card titled [title] on the offer's screen; returns the screen of [cls] it opens. */
    fun <T : Activity> tapOfferFor(details: OfferDetailsActivity, title: String, cls: Class<T>): ActivityController<T> {
        tapOffer(details, title)
        return open(cls)
    }

    fun tapOffer(details: OfferDetailsActivity, title: String) {
        layout(details)
        val list = details.supportFragmentManager.fragments.first { it is com.cytevan.fragment.OffersInfoFragment }
            .requireView().findViewById<RecyclerView>(R.id.recyclerView)
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvOfferTitle).text.toString() == title }
        row.performClick()
    }

    fun applyPromo(buy: BuyMembershipActivity, code: String) {
        ShadowToast.reset()
        val before = buy.findViewById<TextView>(R.id.tvPromoPrice).text.toString()
        buy.findViewById<EditText>(R.id.edPromoCode).setText(code)
        buy.findViewById<View>(R.id.tvApply).performClick()
        Host.until("the promo code's answer") {
            ShadowToast.getTextOfLatestToast() != null || buy.findViewById<TextView>(R.id.tvPromoPrice).text.toString() != before
        }
    }

    /**
     * A new user becomes a member at the gate of the offer titled [offer]: the membership screen opens, the test's
     * payment service pays the monthly price, and the result reaches the offer's screen.
     */
    fun buyAtGate(details: OfferDetailsActivity, offer: String) {
        val buy = tapOfferFor(details, offer, BuyMembershipActivity::class.java).get()
        Host.until("the prices") { buy.findViewById<TextView>(R.id.tvMonthly).text.contains("AED") }
        paid {
            buy.findViewById<View>(R.id.tvMonthly).performClick()
            Host.until("the purchase") { buy.isFinishing }
        }
        shadowOf(details).receiveResult(buy.intent, shadowOf(buy).resultCode, shadowOf(buy).resultIntent)
    }

    fun buyItem(d: DashboardActivity) = d.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.actionBuyMembership)

    /** The user opens the drawer and taps "Buy membership". */
    fun drawerBuy(dashboard: ActivityController<DashboardActivity>): BuyMembershipActivity {
        val d = dashboard.get()
        assertTrue(shadowOf(d).clickMenuItem(R.id.actionProfile))
        d.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.actionBuyMembership, 0)
        away(dashboard)
        val buy = open(BuyMembershipActivity::class.java).get()
        Host.until("the prices") { buy.findViewById<TextView>(R.id.tvMonthly).text.contains("AED") }
        return buy
    }

    /** Another screen covers [c]. */
    fun away(c: ActivityController<*>) {
        c.pause().stop()
    }

    /** The user is back on [c]'s screen. */
    fun back(c: ActivityController<*>) {
        c.restart().resume()
    }

    /** The signed-in user's profile as the stand-in holds it, through the app's own call. */
    fun profile(): UserModel = ask { WebServiceResponse.getInstance().getUserData(it) }.DATA as UserModel

    fun ask(call: (ServiceResponseListener) -> Unit): AppResponse<*> {
        var answer: Any? = null
        call(object : ServiceResponseListener {
            override fun serviceResponse(resStatus: Int?, objectRes: Any?, errorMessage: String?) {
                answer = objectRes ?: errorMessage ?: "no answer"
            }
        })
        Host.until("the stand-in's answer") { answer != null }
        return answer as AppResponse<*>
    }
}
