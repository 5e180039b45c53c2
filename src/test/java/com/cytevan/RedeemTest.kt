/*
 * Takes a member through redeeming offers: by merchant code and bill, without a code, by paying
 * online, and with hyperlink and promo-code vouchers. Member does the shared work: each test signs
 * up a fresh user, opens an offer from a dashboard tab and buys membership at that offer's gate,
 * while setUp and tearDown run Member's own preparation and cleanup. Screens are driven through
 * their views and followed with Host.next. Outcomes are checked against the server through history
 * and offer, which call WebServiceResponse and wait for the answer through ask.
 */
package com.cytevan

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.cytevan.Screens.ask
import com.cytevan.Screens.layout
import com.cytevan.Screens.text
import com.cytevan.activity.BillAmountActivity
import com.cytevan.activity.DashboardActivity
import com.cytevan.activity.HolidayBookingActivity
import com.cytevan.activity.MerchantCodeActivity
import com.cytevan.activity.OfferDetailsActivity
import com.cytevan.activity.PromoCodeActivity
import com.cytevan.activity.RateExperienceActivity
import com.cytevan.activity.ThankYouActivity
import com.cytevan.activity.WithoutMerchantCodeActivity
import com.cytevan.host.Host
import com.cytevan.model.OfferDetailModel
import com.cytevan.model.OfferModel
import com.cytevan.network.WebServiceResponse
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.ncorti.slidetoact.SlideToActView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RedeemTest {
    /**
     * Both setup and cleanup are left to Member, which the tests share for sign-up and payments.
     */
    @Before
    fun setUp() = Member.setUp()

    @After
    fun tearDown() = Member.tearDown()

    @Test
    fun aMemberRedeemsWithTheMerchantsCodeAndRatesTheVisit() {
        // Signs up, opens the card from the Dining tab and buys membership at this offer's gate.
        val details = member("j13", "Dining", "2 for 1 Main Courses", "Buy one main course, get one free")
        // tapOfferFor returns a controller; get() gives the merchant code screen that was opened.
        val code = Member.tapOfferFor(details, "Buy one main course, get one free", MerchantCodeActivity::class.java).get()
        // Proceed on an empty field shows the format message, not the invalid-code one.
        code.findViewById<View>(R.id.tvProceed).performClick()
        assertEquals("Enter valid code!", text(code, R.id.tvInvalidCode))
        // Codes are checked as soon as they are typed: a wrong one shows the invalid message and
        // clears the field.
        code.findViewById<EditText>(R.id.edMerchantCode).setText("4812")
        assertEquals("Invalid code!", text(code, R.id.tvInvalidCode))
        assertEquals("", text(code, R.id.edMerchantCode))
        // The right code needs no button press; the bill screen opens next.
        code.findViewById<EditText>(R.id.edMerchantCode).setText("4821")

        val bill = Host.next(BillAmountActivity::class.java)
        // An empty amount is refused with a toast.
        bill.findViewById<View>(R.id.tvSubmit).performClick()
        assertEquals("Please enter valid amount", ShadowToast.getTextOfLatestToast())
        bill.findViewById<EditText>(R.id.edAmount).setText("120")
        bill.findViewById<View>(R.id.tvSubmit).performClick()

        val thanks = Host.next(ThankYouActivity::class.java)
        // The transaction ID shown as text must be what the on-screen barcode decodes to.
        val txn = text(thanks, R.id.tvTransactionId)
        assertEquals(txn, barcode(thanks))
        thanks.findViewById<View>(R.id.tvProceed).performClick()
        val rate = Host.next(RateExperienceActivity::class.java)
        // The rating screen names the redeemed offer by its title.
        assertEquals("2 for 1 Main Courses", text(rate, R.id.tvOfferTitle))
        rate.findViewById<RatingBar>(R.id.ratingBar).rating = 4f
        rate.findViewById<EditText>(R.id.edComment).setText("Quick and friendly")
        rate.findViewById<View>(R.id.tvSubmit).performClick()
        // Submitting the rating returns to the dashboard.
        started(DashboardActivity::class.java)

        // single() requires exactly one redemption on the fresh account.
        val visit = history().single()
        // The bill of 120 was recorded with a discount of 60, half of it.
        assertEquals(listOf(txn, "2 for 1 Main Courses", "120", "60"),
            listOf(visit.iTransactionID, visit.tOffer, visit.vTotalAmount, visit.vDiscountAmount))
        // Checked on the server, not on screen: offer reads the deal's first offer through
        // getOfferDetail.
        assertEquals(1, offer(1).offerRatingCount)
    }

    @Test
    fun aMemberRedeemsAnOfferThatNeedsNoCode() {
        val details = member("j14", "Dining", "Delivery: 25% off", "25% off delivery orders")
        // There is no code screen: the offer opens straight on the amount entry, titled with the
        // offer.
        val redeem = Member.tapOfferFor(details, "25% off delivery orders", WithoutMerchantCodeActivity::class.java).get()
        assertEquals("Delivery: 25% off", text(redeem, R.id.tvOfferTitle))
        redeem.findViewById<View>(R.id.tvSubmit).performClick()
        assertEquals("Please enter valid amount", ShadowToast.getTextOfLatestToast())
        // A bill of 80 against the 25% offer is recorded below with a discount of 20.
        redeem.findViewById<EditText>(R.id.edAmount).setText("80")
        redeem.findViewById<View>(R.id.tvSubmit).performClick()

        val thanks = Host.next(ThankYouActivity::class.java)
        val visit = history().single()
        assertEquals(listOf(text(thanks, R.id.tvTransactionId), "Delivery: 25% off", "80", "20"),
            listOf(visit.iTransactionID, visit.tOffer, visit.vTotalAmount, visit.vDiscountAmount))

        // Neither stars nor a comment: refused; a comment alone is feedback.
        thanks.findViewById<View>(R.id.tvProceed).performClick()
        val rate = Host.next(RateExperienceActivity::class.java)
        rate.findViewById<View>(R.id.tvSubmit).performClick()
        assertEquals("Please rate your experience or leave a comment", ShadowToast.getTextOfLatestToast())
        rate.findViewById<EditText>(R.id.edComment).setText("The rider was late")
        rate.findViewById<View>(R.id.tvSubmit).performClick()
        started(DashboardActivity::class.java)
        assertEquals("Thank you for your feedback", ShadowToast.getTextOfLatestToast())
        // The comment alone is not counted as a rating, so deal 23 still has none.
        assertEquals(0, offer(23).offerRatingCount)
    }

    @Test
    fun anOfferPayableOnlineIsRedeemedOnlyOnceThePaymentGoesThrough() {
        val details = member("j14p", "Dining", "Delivery: 2 for 1 Burgers", "Two burgers for one, delivered")
        val redeem = Member.tapOfferFor(details, "Two burgers for one, delivered", WithoutMerchantCodeActivity::class.java).get()
        // An offer payable online labels its button for payment.
        assertEquals("Pay and redeem", text(redeem, R.id.tvSubmit))
        redeem.findViewById<EditText>(R.id.edAmount).setText("90")
        // Cleared so that the wait below ends on the payment's toast, not on one left from
        // earlier.
        ShadowToast.reset()
        redeem.findViewById<View>(R.id.tvSubmit).performClick()
        Host.until("the payment's answer") { ShadowToast.getTextOfLatestToast() != null }
        // With no payment service, the failure names the amount and nothing is redeemed.
        assertEquals("The payment of AED 90 did not go through: no payment service is available", ShadowToast.getTextOfLatestToast())
        assertTrue(history().isEmpty())

        // Member.paid fills this with what the payment was asked for; exactly one request, for AED
        // 90, must appear.
        val asked = ArrayList<String>()
        // Inside the block the payment goes through, so the same button now leads to the thank-you
        // screen.
        Member.paid(asked) {
            redeem.findViewById<View>(R.id.tvSubmit).performClick()
            Host.next(ThankYouActivity::class.java)
        }
        assertEquals(listOf("AED 90"), asked)
        // The redemption records the amount that was paid.
        assertEquals("90", history().single().vTotalAmount)
    }

    @Test
    fun aMemberOpensAHyperlinkVoucherAndRedeemsAPromoCodeVoucher() {
        val dashboard = Member.signUp("j15")
        val details = Member.openOffer(dashboard, "Leisure", "Maldives Escape Deals").get()
        // buyAtGate taps this offer as a non-member and buys membership there.
        Member.buyAtGate(details, "Member-only rates on Maldives resorts")
        val link = Member.tapOfferFor(details, "Member-only rates on Maldives resorts", HolidayBookingActivity::class.java).get()
        // The slider must be slid to its end before the voucher can be tapped.
        unlock(link)
        link.findViewById<View>(R.id.fmVoucher).performClick()
        // A hyperlink voucher opens its site with ACTION_VIEW, and the terms link opens the same
        // address.
        val site = Host.nextIntent()!!
        assertEquals(Intent.ACTION_VIEW, site.action)
        assertTrue(site.dataString!!.endsWith("/web/wanderly-maldives"))
        link.findViewById<View>(R.id.tvTerms).performClick()
        assertEquals(site.dataString, Host.nextIntent()!!.dataString)
        // Finished so the details screen is back on top for the next tap.
        link.finish()

        val voucher = Member.tapOfferFor(details, "25% off any package booked online", HolidayBookingActivity::class.java).get()
        // This voucher offer has exactly one voucher left.
        assertEquals("1", text(voucher, R.id.tvVouchersAvailable))
        unlock(voucher)
        voucher.findViewById<View>(R.id.fmVoucher).performClick()
        val promo = Host.next(PromoCodeActivity::class.java)
        assertEquals("WANDER25", text(promo, R.id.tvPromoCode))
        assertEquals("Use code WANDER25 at checkout on the Wanderly site\nfor 25% off any package", text(promo, R.id.tvPromoText))
        promo.findViewById<View>(R.id.tvRedeem).performClick()
        // Redeeming goes to the server; the button disappears once the redemption succeeds.
        Host.until("the redemption") { promo.findViewById<View>(R.id.tvRedeem).visibility == View.GONE }
        assertEquals("Your promo code is WANDER25", ShadowToast.getTextOfLatestToast())
        // History records the offer under its own title, which differs from the row text that was
        // tapped.
        assertEquals("25% off Any Holiday Package", history().single().tOffer)

        // That was the offer's only voucher: opened again, it says so.
        details.finish()
        Member.back(dashboard)
        val again = Member.openOffer(dashboard, "Leisure", "Maldives Escape Deals").get()
        // Here the tap must start nothing: the used-up voucher answers with the dialog, and no
        // intent follows.
        Member.tapOffer(again, "25% off any package booked online")
        assertEquals("Sorry, You have redeemed all available vouchers for this merchant.",
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvDesc).text.toString())
        assertEquals(null, Host.nextIntent())

        // A holiday voucher, on a device with no browser: its link and terms open nothing, and the screen stays.
        again.finish()
        Member.back(dashboard)
        val safari = Member.openOffer(dashboard, "Leisure", "Desert Safari Weekend").get()
        val holiday = Member.tapOfferFor(safari, "Two nights in the desert with dinner and a dune drive", HolidayBookingActivity::class.java).get()
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for any intent
        // that no installed activity can handle, as on a device with no browser; the screen must
        // survive both clicks.
        shadowOf(holiday.application).checkActivities(true)
        unlock(holiday)
        // Both the voucher and its terms try to open a link.
        for (id in listOf(R.id.fmVoucher, R.id.tvTerms)) holiday.findViewById<View>(id).performClick()
        assertEquals(null, Host.nextIntent())
        assertFalse(holiday.isFinishing)
    }

    /** A new user opens the card's offer from the tab and becomes a member at the gate of [offer]. */
    private fun member(who: String, tab: String, card: String, offer: String): OfferDetailsActivity {
        // The details screen comes back with membership already bought, so later taps on offers go
        // past the gate.
        val details = Member.openOffer(Member.signUp(who), tab, card).get()
        Member.buyAtGate(details, offer)
        return details
    }

    /** The user slides the voucher's slider to the end. */
    private fun unlock(a: HolidayBookingActivity) {
        // Laid out first so the slider has a width and a height to aim at.
        layout(a)
        val slider = a.findViewById<SlideToActView>(R.id.slideToActive)
        // All events run along the slider's middle; the press starts at x equal to half the
        // height, near the left end, then moves to the middle and on to the far end. On a 600 by
        // 120 slider: down at 60, moves to 300 and 600, up at 600.
        val y = slider.height / 2f
        // One timestamp serves as both down time and event time for every event.
        val t = SystemClock.uptimeMillis()
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to y, MotionEvent.ACTION_MOVE to slider.width / 2f,
                MotionEvent.ACTION_MOVE to slider.width.toFloat(), MotionEvent.ACTION_UP to slider.width.toFloat()))
            slider.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        // Moves the clock past the slider's completion, so its effect of hiding fmSlideView has
        // happened before the check.
        Host.advance(2000)
        assertEquals(View.GONE, a.findViewById<View>(R.id.fmSlideView).visibility)
    }

    /** What a barcode reader makes of the screen's barcode, which must be a CODE_128 one. */
    private fun barcode(a: Activity): String {
        // The cast fails unless the barcode was set as a bitmap drawable.
        val bitmap = (a.findViewById<ImageView>(R.id.barCode).drawable as BitmapDrawable).bitmap
        // getPixels fills one ARGB int per pixel, row by row, which RGBLuminanceSource turns into
        // grey levels.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // POSSIBLE_FORMATS limits the reader to CODE_128; decode throws if it finds no barcode of
        // that kind.
        val result = MultiFormatReader().decode(
            BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))),
            mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.CODE_128)))
        assertEquals(BarcodeFormat.CODE_128, result.barcodeFormat)
        return result.text
    }

    private fun <T : Activity> started(cls: Class<T>) =
        Host.until("${cls.simpleName} to start") { Host.nextIntent()?.component?.className == cls.name }

    /** The user's redemptions as the stand-in's history holds them, newest first. */
    @Suppress("UNCHECKED_CAST")
    private fun history() = ask { WebServiceResponse.getInstance().getRedemptionHistory("all", it) }.DATA as List<OfferModel>

    /**
     * Reads the deal from the server and takes its first offer; the !! and first() fail if
     * OfferInfo is null or empty.
     */
    private fun offer(dealId: Int) = (ask { WebServiceResponse.getInstance().getOfferDetail(dealId, 0, 0, 10, it) }
        .DATA as OfferDetailModel).OfferInfo!!.first()
}
