/*
 * Robolectric tests of buying a membership, each run between Member.setUp and Member.tearDown with
 * a freshly signed-up user. A purchase is reached either at an offer's gate (the offer's screen
 * opens BuyMembershipActivity) or from the drawer's Buy membership item; the tests check prices
 * and promo codes, then either pay through Member.paid or let the payment fail. The outcome is
 * judged by the server's copy of the user (its expiry date), by where the offer leads next and by
 * the drawer item's visibility.
 */
package com.cytevan

import android.app.Activity
import android.view.View
import com.cytevan.Screens.text
import com.cytevan.Screens.user
import com.cytevan.activity.BuyMembershipActivity
import com.cytevan.activity.MerchantCodeActivity
import com.cytevan.host.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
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
        // The extra marks a purchase started from an offer's details, as opposed to the drawer.
        assertTrue(buy.intent.getBooleanExtra("FromDetail", false))
        Host.until("the prices") { text(buy, R.id.tvYearly).contains("AED") }
        assertEquals("Monthly: AED 49", text(buy, R.id.tvMonthly))
        assertEquals("Yearly: AED 399", text(buy, R.id.tvYearly))
        // month25 changes only the monthly price: the yearly line must stay at AED 399.
        Member.applyPromo(buy, "month25")
        assertEquals("Monthly: AED 25 (was AED 49)", text(buy, R.id.tvMonthly))
        assertEquals("Yearly: AED 399", text(buy, R.id.tvYearly))

        // Member.paid fills this with the amount the payment was asked for; only the promo price,
        // AED 25, may appear.
        val asked = ArrayList<String>()
        Member.paid(asked) {
            buy.findViewById<View>(R.id.tvMonthly).performClick()
            Host.until("the purchase") { buy.isFinishing }
        }
        assertEquals(listOf("AED 25"), asked)
        assertEquals(Activity.RESULT_OK, shadowOf(buy).resultCode)
        // Hands the purchase's result to the offer's screen as its onActivityResult would receive
        // it, which brings the toast and opens the gate.
        shadowOf(details.get()).receiveResult(buy.intent, shadowOf(buy).resultCode, shadowOf(buy).resultIntent)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your membership is active until"))

        // The gate is open: the offer now leads to the merchant's code.
        Member.tapOfferFor(details.get(), "Buy one main course, get one free", MerchantCodeActivity::class.java)
        // The server's expiry, in its yyyy-MM-dd HH:mm:ss form, must fall a month from now; the
        // two-minute tolerance covers the time between payment and this check.
        val expiry = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(user().dExpiredDate!!)!!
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
        assertEquals("Monthly: AED 49", text(fromDrawer, R.id.tvMonthly))
        // An empty code and an unknown code are both refused with a toast, leaving the prices as
        // they were.
        Member.applyPromo(fromDrawer, "")
        assertEquals("Please enter a promo code", ShadowToast.getTextOfLatestToast())
        Member.applyPromo(fromDrawer, "NOPE")
        assertEquals("This promo code is not valid", ShadowToast.getTextOfLatestToast())
        Member.applyPromo(fromDrawer, "WELCOME20")
        // WELCOME20 takes 20% off the yearly price: 399 × 0.8 = 319.2, shown as AED 319.
        assertEquals("Yearly: AED 319 (was AED 399)", text(fromDrawer, R.id.tvYearly))
        // Outside Member.paid the payment fails, so the screen stays open and shows why.
        fromDrawer.findViewById<View>(R.id.tvYearly).performClick()
        Host.until("the payment's answer") { ShadowToast.getTextOfLatestToast()?.startsWith("Payment not completed") == true }
        assertEquals("Payment not completed: The payment of AED 319 did not go through: no payment service is available",
            ShadowToast.getTextOfLatestToast())
        assertFalse(fromDrawer.isFinishing)
        fromDrawer.onBackPressed()
        Member.back(dashboard)
        // Null or empty both mean the user has no membership.
        assertEquals("", user().dExpiredDate.orEmpty())
        assertTrue(Member.buyItem(dashboard.get()).isVisible)

        val details = Member.openOffer(dashboard, "Dining", "2 for 1 Main Courses")
        val atGate = Member.tapOfferFor(details.get(), "Buy one main course, get one free", BuyMembershipActivity::class.java).get()
        Host.until("the prices") { text(atGate, R.id.tvYearly).contains("AED") }
        assertEquals("Yearly: AED 399", text(atGate, R.id.tvYearly))
        atGate.findViewById<View>(R.id.tvMonthly).performClick()
        Host.until("the payment's answer") { ShadowToast.getTextOfLatestToast()?.contains("AED 49 did not go through") == true }
        atGate.onBackPressed()
        // Passes back whatever result the abandoned purchase left, so the offer's screen stays
        // behind the gate.
        shadowOf(details.get()).receiveResult(atGate.intent, shadowOf(atGate).resultCode, shadowOf(atGate).resultIntent)
        // Still behind the gate, and no membership on the server.
        Member.tapOfferFor(details.get(), "Buy one main course, get one free", BuyMembershipActivity::class.java)
        assertEquals("", user().dExpiredDate.orEmpty())
    }
}
