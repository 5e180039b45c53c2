/*
 * Robolectric tests that drive the dashboard through its drawer as a newly created user. They
 * cover favouriting dining offers and removing them from the favourites screen, opening the wallet
 * with an OTP and redeeming a voucher at a chosen outlet, leaving the wallet while replies are
 * pending, and reading the saving in the redemption history. Each test builds a unique email with
 * System.nanoTime, so runs do not reuse an account. OTPs are read from BackendPlugin.lines(), and
 * each wait compares against the line seen before, so an older OTP is never typed again. The
 * private helpers at the end find lists, dialogs and rows, and type codes in the order the screens
 * expect.
 */
package com.cytevan

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.cytevan.Screens.current
import com.cytevan.Screens.drawer
import com.cytevan.Screens.newUser
import com.cytevan.Screens.open
import com.cytevan.Screens.row
import com.cytevan.Screens.rows
import com.cytevan.Screens.skipSignUp
import com.cytevan.Screens.text
import com.cytevan.activity.BillAmountActivity
import com.cytevan.activity.DashboardActivity
import com.cytevan.activity.MerchantCodeActivity
import com.cytevan.activity.OfferDetailsActivity
import com.cytevan.activity.RedeemptionHistoryActivity
import com.cytevan.activity.ThankYouActivity
import com.cytevan.dialog.OTPDialog
import com.cytevan.dialog.OutletDialog
import com.cytevan.fragment.DashboardFragment
import com.cytevan.fragment.DiningFragment
import com.cytevan.fragment.MyFavouritesFragment
import com.cytevan.fragment.OffersInfoFragment
import com.cytevan.fragment.RedemptionHistoryFragment
import com.cytevan.host.BackendPlugin
import com.cytevan.host.Host
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** J17 favourites, J18 wallet, J19 redemption history: a signed-up user, from the dashboard's drawer. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {

    @Test
    fun favouritesListNearestFirstAndTheHeartRemovesOne() {
        deviceAt(25.0805, 55.1403, gpsOn = true)     // Dubai Marina
        val dash = newUser("j17-${System.nanoTime()}@example.com", "Dana Lee")
        // Favourites, then home at once, before the device's location has come.
        dash.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.actionFavourite, 0)
        drawer(dash, R.id.actionHome)
        Host.settle(300)
        // A new user has no favourites yet, so the empty view shows.
        assertEquals(View.VISIBLE, noFavourites(openFavourites(dash)))
        drawer(dash, R.id.actionHome)
        val dining = diningOffers(dash)
        for (title in listOf("2 for 1 Pasta", "2 for 1 Main Courses")) {
            row(dining, title).findViewById<View>(R.id.ivFavourite).performClick()
            Host.until("$title to be a favourite") { ShadowToast.getTextOfLatestToast() == "Added to your favourites" }
            // Clearing the last toast makes the next wait match only the toast for the next offer.
            ShadowToast.reset()
        }

        var favs = openFavourites(dash)
        assertTrue(text(favs.requireView(), R.id.tvUserSaved).startsWith("Hello Dana Lee"))
        // The list is expected nearest first, which puts Main Courses before Pasta.
        assertEquals(listOf("2 for 1 Main Courses", "2 for 1 Pasta"), titles(favs))
        row(list(favs), "2 for 1 Main Courses").findViewById<View>(R.id.ivFavourite).performClick()
        row(list(favs), "2 for 1 Pasta").findViewById<View>(R.id.ivFavourite).performClick()   // before the first answers: ignored
        // Only Main Courses goes, so the second click, made while the first removal was pending,
        // removed nothing.
        Host.until("the card to go") { titles(favs) == listOf("2 for 1 Pasta") }
        assertEquals("Removed from your favourites", ShadowToast.getTextOfLatestToast())

        drawer(dash, R.id.actionHome)
        favs = openFavourites(dash)
        // Reopening from home shows that the removal held.
        assertEquals(listOf("2 for 1 Pasta"), titles(favs))
        row(list(favs), "2 for 1 Pasta").performClick()
        val details = Host.next(OfferDetailsActivity::class.java)
        // The row opens the offer's details with its deal id, 17 here.
        assertEquals(17, details.intent.getIntExtra("DealId", 0))

        row(list(favs), "2 for 1 Pasta").findViewById<View>(R.id.ivFavourite).performClick()
        Host.until("the last card to go") { titles(favs).isEmpty() }
        drawer(dash, R.id.actionHome)
        // Removing the last favourite brings back the empty view.
        assertEquals(View.VISIBLE, noFavourites(openFavourites(dash)))
    }

    @Test
    fun walletOpensWithThePrintedOtpAndRedeemsAVoucherAtThePickedOutlet() {
        deviceAt(25.194, 55.279, gpsOn = false)
        val email = "j18-${System.nanoTime()}@example.com"
        val dash = newUser(email, "Dana Lee")

        // The sign-up OTP line is taken before the wallet opens, so the wait below skips it and
        // takes the wallet's own OTP.
        val signIn = otpLine(email)
        drawer(dash, R.id.actionMyWallet)
        val first = walletOtp(email, signIn)
        // Picks a code sure to differ from the one sent: 4321 when the sent one is 1234, else
        // 1234.
        enterOtp(if (first.endsWith(" 1234")) "4321" else "1234")
        Host.until("the wrong OTP refused") { ShadowToast.getTextOfLatestToast() == "Invalid OTP. Please try again" }
        Host.idle()
        // After the refusal, the dashboard's home fragment is shown again.
        assertTrue(current(dash) is DashboardFragment)

        drawer(dash, R.id.actionMyWallet)
        val second = walletOtp(email, first)
        // Resend comes before entry, and the code typed is taken from the line after second, so it
        // is the resent OTP.
        otpDialog().findViewById<View>(R.id.tvResendOTP).performClick()
        enterOtp(walletOtp(email, second))
        // Kotlin's run with Host as receiver waits for two vouchers and then yields the wallet
        // list.
        val vouchers = Host.run { until("the vouchers") { walletList(dash).adapter!!.itemCount == 2 }; walletList(dash) }
        row(vouchers, "Complimentary Tiramisu").performClick()
        // Picking a voucher opens the outlet chooser dialog, whose list holds the outlets.
        val outlets = (ShadowDialog.getLatestDialog() as OutletDialog).findViewById<RecyclerView>(R.id.recyclerView)
        row(outlets, "Pasta Fresca Yas").performClick()

        val thanks = redeem("6142", "120")
        val txn = text(thanks.window.decorView, R.id.tvTransactionId)
        // The backend's log line ties together the user, the voucher, outlet 13, the transaction
        // id shown on screen, the bill of 120 and a saving of 28.
        assertTrue(BackendPlugin.lines().contains("REDEEMED by $email: Complimentary Tiramisu at outlet 13, transaction $txn, bill 120, saving 28"))
    }

    @Test
    fun walletLeftWhileTheVouchersOrTheOtpCheckAreOnTheirWay() {
        // Location is refused here, unlike in the tests that call deviceAt.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val email = "j18l-${System.nanoTime()}@example.com"
        skipSignUp(email, "Dana Lee")
        val signIn = otpLine(email)
        val dashboard = open(DashboardActivity::class.java)
        val dash = dashboard.get()
        drawer(dash, R.id.actionMyWallet)
        val first = walletOtp(email, signIn)
        // The permission ask seen before the OTP, kept so that a new ask can be told apart by
        // identity.
        val before = shadowOf(dash).lastRequestedPermission
        enterOtp(first)
        Host.until("the location ask") { shadowOf(dash).lastRequestedPermission !== before }
        // Location refused: the vouchers are asked for, and the screen ends before they come.
        val ask = shadowOf(dash).lastRequestedPermission
        // Answers the ask as if each permission were refused, through the activity's own callback.
        dash.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, IntArray(ask.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        // The screen ends while the vouchers are still on their way, and the settle gives late
        // replies time to reach the ended screen.
        dashboard.pause().stop().destroy()
        Host.settle(500)

        // Back in the app, the screen ends while the OTP is being checked.
        val again = Robolectric.buildActivity(DashboardActivity::class.java).setup()
        drawer(again.get(), R.id.actionMyWallet)
        enterOtp(walletOtp(email, first))
        // This test has no asserts: it passes when nothing throws while the screens end under
        // pending work.
        again.pause().stop().destroy()
        Host.settle(500)
    }

    @Test
    fun historyShowsTheRedemptionUnderEachPeriodWithItsSaving() {
        deviceAt(25.194, 55.279, gpsOn = true)     // by Pasta Fresca Downtown
        val email = "j19-${System.nanoTime()}@example.com"
        val dash = newUser(email, "Dana Lee")
        val signIn = otpLine(email)
        drawer(dash, R.id.actionMyWallet)
        enterOtp(walletOtp(email, signIn))
        Host.until("the vouchers") { walletList(dash).adapter!!.itemCount == 2 }
        row(walletList(dash), "Complimentary Tiramisu").performClick()
        redeem("6142", "80")

        drawer(dash, R.id.actionHistory)
        val history = current(dash) as RedemptionHistoryFragment
        for (tab in listOf(R.id.fmAll, R.id.fmWeekly, R.id.fmMonthly)) {
            // Clearing the count first makes the wait below see this tab's reply, not the previous
            // tab's.
            history.requireView().findViewById<TextView>(R.id.tvRedemption).text = ""   // to see the tab's reply arrive
            history.requireView().findViewById<View>(tab).performClick()
            Host.until("the history") { text(history.requireView(), R.id.tvRedemption) == "1" }
            assertHistory(history.requireView())
        }

        drawer(dash, R.id.actionHome)
        row(diningOffers(dash), "2 for 1 Pasta").performClick()
        val details = Host.next(OfferDetailsActivity::class.java)
        val info = Host.run {
            // The recent-visit card becomes visible once the offer's history has loaded.
            until("the recent visit") { details.supportFragmentManager.fragments.any { it is OffersInfoFragment && it.view?.findViewById<View>(R.id.cardHistory)?.visibility == View.VISIBLE } }
            details.supportFragmentManager.fragments.first { it is OffersInfoFragment }
        }
        info.requireView().findViewById<View>(R.id.cardHistory).performClick()
        val activity = Host.next(RedeemptionHistoryActivity::class.java)
        // The history reached from the offer shows the same redemption.
        Host.until("the history") { text(activity.window.decorView, R.id.tvRedemption) == "1" }
        assertHistory(activity.window.decorView)
    }

    private fun assertHistory(screen: View) {
        // A saving of 28 on the 80 bill redeemed above.
        assertEquals("28", text(screen, R.id.tvSaving))
        assertEquals("80", text(screen, R.id.tvSpend))
        assertEquals("SAVING (AED)", text(screen, R.id.tvSavingCurrency))
        assertEquals("Hello Dana Lee \nYou have saved AED 28 so far.\nGood going!", text(screen, R.id.tvUserSaved))
        val row = row(screen.findViewById(R.id.recyclerView), "Complimentary Tiramisu")
        assertEquals("Total bill Amount (AED) 80", text(row, R.id.tvBill))
        assertEquals("28", text(row, R.id.tvSaving))
    }

    /** Location permission given, the GPS on or off, and the device at this place. */
    private fun deviceAt(lat: Double, lng: Double, gpsOn: Boolean) {
        // The provider is on while the location is simulated and only then set to gpsOn, so the
        // position is recorded even when GPS ends off.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; time = System.currentTimeMillis() })
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn)
    }

    private fun diningOffers(dash: DashboardActivity): RecyclerView {
        val home = current(dash) as DashboardFragment
        val tabs = home.requireView().findViewById<TabLayout>(R.id.tabLayout)
        Host.until("the tabs") { tabs.tabCount > 1 }
        // Tab index 1 is taken to be the dining tab.
        tabs.getTabAt(1)!!.select()
        val dining = home.childFragmentManager.fragments.first { it is DiningFragment }
        val list = dining.requireView().findViewById<RecyclerView>(R.id.offersRecycler)
        Host.until("the dining offers") { (list.adapter?.itemCount ?: 0) > 2 }
        return list
    }

    private fun openFavourites(dash: DashboardActivity): MyFavouritesFragment {
        drawer(dash, R.id.actionFavourite)
        val favs = current(dash) as MyFavouritesFragment
        // Done when either the list or the empty view is visible, whichever the data gives.
        Host.until("the favourites") { favs.view?.findViewById<View>(R.id.offersRecycler)?.visibility == View.VISIBLE || noFavourites(favs) == View.VISIBLE }
        return favs
    }

    /**
     * Null when the fragment has no view yet.
     */
    private fun noFavourites(favs: MyFavouritesFragment) = favs.view?.findViewById<View>(R.id.llNoOutlet)?.visibility

    private fun list(f: Fragment): RecyclerView = f.requireView().findViewById(R.id.offersRecycler)

    /**
     * Rows without a title view are left out.
     */
    private fun titles(favs: MyFavouritesFragment) = rows(list(favs)).mapNotNull { it.findViewById<TextView>(R.id.tvOfferTitle)?.text?.toString() }

    /**
     * The wallet is the dashboard's current fragment, which must be present.
     */
    private fun walletList(dash: DashboardActivity): RecyclerView = current(dash)!!.requireView().findViewById(R.id.offersRecycler)

    // The dashboard's own pop-ups may come up over it, so the OTP dialog is the last one of its kind.
    private fun otpDialog() = ShadowDialog.getShownDialogs().filterIsInstance<OTPDialog>().last()

    /**
     * The newest line with an OTP for this email, or null if there is none.
     */
    private fun otpLine(email: String) = BackendPlugin.lines().lastOrNull { it.startsWith("OTP for $email: ") }

    /** Waits for the OTP dialog and the stand-in's line with the OTP it sent after the line [before]. */
    private fun walletOtp(email: String, before: String?): String {
        var line: String? = null
        Host.until("a wallet OTP for $email") {
            line = otpLine(email)
            // Needs a line other than before, compared by identity, and an OTP dialog that is
            // showing.
            line != null && line !== before && ShadowDialog.getShownDialogs().lastOrNull { it is OTPDialog }?.isShowing == true
        }
        return line!!
    }

    /** Types the OTP (or the one at the end of the stand-in's line) into the dialog and proceeds. */
    private fun enterOtp(otp: String) {
        val dialog = otpDialog()
        // substringAfterLast(' ') takes the code at the end of a line such as "OTP for x: 1234"; a
        // bare code has no space and passes whole.
        dialog.findViewById<EditText>(R.id.edMerchantCode).setText(otp.substringAfterLast(' '))
        dialog.findViewById<View>(R.id.tvProceed).performClick()
    }

    /** At the merchant: the merchant's code, then the bill; returns the thank-you screen. */
    private fun redeem(code: String, bill: String): ThankYouActivity {
        // No button is pressed after the code: the bill screen is awaited from the typing alone.
        Host.next(MerchantCodeActivity::class.java).findViewById<EditText>(R.id.edMerchantCode).setText(code)
        val amount = Host.next(BillAmountActivity::class.java)
        amount.findViewById<EditText>(R.id.edAmount).setText(bill)
        amount.findViewById<View>(R.id.tvSubmit).performClick()
        return Host.next(ThankYouActivity::class.java)
    }
}
