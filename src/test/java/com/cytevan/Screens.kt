package com.cytevan

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.cytevan.Screens.current
import com.cytevan.Screens.layout
import com.cytevan.Screens.open
import com.cytevan.Screens.skipSignUp
import com.cytevan.activity.BuyMembershipActivity
import com.cytevan.activity.DashboardActivity
import com.cytevan.activity.EnterMembershipActivity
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
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** The user's hands on the app and the tests' eyes on it, shared by the tests. */
object Screens {

    /** A new user signs in as [name] and goes through sign-up, skipping each step (picking [gender] if given), to the dashboard. */
    fun newUser(email: String, name: String = "Test User", gender: Int? = null): DashboardActivity {
        skipSignUp(email, name, gender)
        return Host.next(DashboardActivity::class.java)
    }

    /** As [newUser], up to the app starting the dashboard. */
    fun skipSignUp(email: String, name: String = "Test User", gender: Int? = null) {
        Host.signIn(email, name)
        Host.next(EnterMembershipActivity::class.java).findViewById<View>(R.id.tvSkip).performClick()
        for (step in listOf(UserBirthdayActivity::class.java, UserNationalityActivity::class.java, UserGenderActivity::class.java,
                UserStatusActivity::class.java, UserSpendActivity::class.java)) {
            val screen = Host.next(step)
            if (step == UserGenderActivity::class.java && gender != null) {
                screen.findViewById<View>(gender).performClick()
                screen.findViewById<View>(R.id.tvSubmit).performClick()
            } else screen.findViewById<View>(R.id.tvSkip).performClick()
        }
    }

    /** As Host.next, but keeps the screen's controller, to take it through the rest of its life. */
    fun <T : Activity> open(cls: Class<T>): ActivityController<T> {
        var intent: Intent? = null
        Host.until("${cls.simpleName} to start") {
            intent = Host.nextIntent()?.takeIf { it.component?.className == cls.name } ?: intent
            intent != null
        }
        return Robolectric.buildActivity(cls, intent).setup()
    }

    /** Picks an item of the dashboard's drawer. */
    fun drawer(dash: DashboardActivity, item: Int) {
        dash.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        Host.idle()
    }

    fun current(dash: DashboardActivity): Fragment? = dash.supportFragmentManager.findFragmentById(R.id.container)

    fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** A layout pass of the whole screen, as the next frame would make, and what it posted then runs. */
    fun layout(a: Activity) {
        layoutOnly(a)
        Host.idle()
    }

    /** The layout pass alone: what it asks of the stand-in can be looked at before the reply may arrive. */
    fun layoutOnly(a: Activity) {
        val dm = a.resources.displayMetrics
        a.window.decorView.measure(MeasureSpec.makeMeasureSpec(dm.widthPixels, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(dm.heightPixels, MeasureSpec.EXACTLY))
        a.window.decorView.layout(0, 0, dm.widthPixels, dm.heightPixels)
    }

    /** The list's rows, laid out as on the screen. */
    fun rows(rv: RecyclerView): List<View> {
        rv.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(20000, MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 20000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /** The row showing [title] (as one of its texts, or as the first line of one). */
    fun row(rv: RecyclerView, title: String): View =
        rows(rv).firstOrNull { r -> texts(r).any { it == title || it.startsWith("$title\n") } }
            ?: throw AssertionError("No row shows $title: " + rows(rv).map { texts(it) })

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** A WebServiceResponse call's reply, once the main looper has it. */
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

    /** The signed-in user as the stand-in holds them (user/setting), through the app's own call. */
    fun user(): UserModel = ask { WebServiceResponse.getInstance().getUserData(it) }.DATA as UserModel
}

/** What the tests of a member's jobs share: signing up, reaching an offer, and buying a membership at its gate. */
internal object Member {
    private val app get() = RuntimeEnvironment.getApplication()

    fun setUp() {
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

    /** A new user signs in, skips the membership number and the profile steps, and reaches the dashboard. */
    fun signUp(who: String): ActivityController<DashboardActivity> {
        skipSignUp("$who-${System.nanoTime()}@example.com")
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
        val page = current(d)!!.childFragmentManager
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
}
