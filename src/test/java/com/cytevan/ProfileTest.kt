/*
 * Exercises the profile, recommendation, terms and help screens that a signed-up user reaches from
 * the dashboard drawer. Each test opens its screen through drawer, acts on the real views, and
 * checks the outcome through toasts, Prefs, backend log lines or the intents the app starts.
 * Screens opened for a result do not report back on their own under Robolectric, so giveBack hands
 * each finished screen's result to the dashboard before the form is read again. Location
 * permissions are granted in setUp; READ_CONTACTS is granted in the help test only after the app
 * asks for it.
 */
package com.cytevan

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.provider.ContactsContract
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import com.cytevan.Screens.current
import com.cytevan.Screens.drawer
import com.cytevan.Screens.newUser
import com.cytevan.Screens.open
import com.cytevan.Screens.row
import com.cytevan.Screens.skipSignUp
import com.cytevan.Screens.text
import com.cytevan.activity.DashboardActivity
import com.cytevan.activity.TermsConditionActivity
import com.cytevan.activity.UserNationalityActivity
import com.cytevan.activity.UserSpendActivity
import com.cytevan.dialog.ErrorDialog
import com.cytevan.dialog.PermissionDialog
import com.cytevan.fragment.DashboardFragment
import com.cytevan.fragment.EditProfileFragment
import com.cytevan.host.BackendPlugin
import com.cytevan.host.ContactsStandIn
import com.cytevan.host.Host
import com.cytevan.prefs.Prefs
import com.google.android.libraries.places.widget.AutocompleteActivity
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar
import java.util.TimeZone

/** J20 profile, J21 recommending an outlet, J22 terms and help: a signed-up user, from the dashboard's drawer. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    @Before
    fun setUp() {
        // Granted before any screen starts, so no location permission request comes up during the
        // tests.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    @Test
    fun profileEditsThroughEachScreenAreSavedAndWhatWasNotTouchedIsKept() {
        // The nanoTime suffix gives each run an account of its own.
        val email = "j20-${System.nanoTime()}@example.com"
        // R.id.ivFemale is the gender picked at sign-up; the last assertion checks that its icon
        // survives the edits.
        val dash = newUser(email, "Dana Lee", R.id.ivFemale)
        var form = openProfile(dash)
        // The form opens prefilled with the sign-up phone, split into the number and the "+971-"
        // code.
        assertEquals("501234567", text(form, R.id.edPhoneNum))
        assertEquals("+971-", text(form, R.id.tvCountryCode))
        assertEquals(email, text(form, R.id.tvEmail))

        // The trailing space tests trimming: Prefs must end up holding "Dana Q Lee".
        form.findViewById<EditText>(R.id.edUserName).setText("Dana Q Lee ")
        form.findViewById<View>(R.id.fmNationality).performClick()
        val nationality = Host.next(UserNationalityActivity::class.java)
        nationality.findViewById<View>(R.id.tvNationality).performClick()
        // The nationality list is a dialog; the row whose text is India is found and tapped.
        row(ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView), "India").performClick()
        nationality.findViewById<View>(R.id.tvSubmit).performClick()
        // The nationality screen was opened for a result, so its answer reaches the form only once
        // it is handed back.
        giveBack(dash, nationality)
        form.findViewById<View>(R.id.fmSpend).performClick()
        val spend = Host.next(UserSpendActivity::class.java)
        spend.findViewById<EditText>(R.id.edAmount).setText("75")
        spend.findViewById<View>(R.id.tvSubmit).performClick()
        giveBack(dash, spend)
        assertEquals("India", text(form, R.id.tvNationality))
        assertEquals("75", text(form, R.id.tvSpend))

        // The country code is chosen from a dialog list, in the same way as the nationality.
        form.findViewById<View>(R.id.tvCountryCode).performClick()
        row(ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView), "Oman").performClick()
        // Five digits are refused on save with the phone toast; the eight-digit number below is
        // accepted.
        form.findViewById<EditText>(R.id.edPhoneNum).setText("91234")
        form.findViewById<View>(R.id.tvSave).performClick()
        assertEquals("Please enter valid phone number", ShadowToast.getTextOfLatestToast())
        form.findViewById<EditText>(R.id.edPhoneNum).setText("91234567")
        form.findViewById<EditText>(R.id.edMembershipCode).setText("TP-2045")
        form.findViewById<View>(R.id.tvSave).performClick()
        // Saving goes to the server, so the test waits for the success toast before reading Prefs.
        Host.until("the profile saved") { ShadowToast.getTextOfLatestToast() == "Profile Updated Successfully" }
        val prefs = Prefs(dash)
        // The stored mobile number joins the code without its dash to the digits: "+968-" and
        // "91234567" give "+96891234567".
        assertEquals(listOf("Dana Q Lee", "+96891234567", "TP-2045", "12"),
            listOf(prefs.userName, prefs.mobileNumber, prefs.membershipNum, prefs.currentCountryCode.toString()))

        // Going home and back builds a new form that loads the profile again, so the values below
        // come from what was saved.
        drawer(dash, R.id.actionHome)
        form = openProfile(dash)
        // The name reads back upper-cased; nationality and spend keep their edited values, and the
        // email is unchanged.
        assertEquals(listOf("DANA Q LEE", "+968-", "91234567", "TP-2045", "India", "75", email),
            listOf(R.id.edUserName, R.id.tvCountryCode, R.id.edPhoneNum, R.id.edMembershipCode, R.id.tvNationality, R.id.tvSpend, R.id.tvEmail).map { text(form, it) })
        // The gender icon was never touched on this form and must still be the one chosen at
        // sign-up.
        assertEquals(R.drawable.ic_female, shadowOf(form.findViewById<ImageView>(R.id.ivGender).drawable).createdFromResId)
    }

    @Test
    fun recommendingAnOutletNeedsItsNameAndPlaceAndReachesTheServer() {
        val email = "j21-${System.nanoTime()}@example.com"
        val dash = newUser(email, "Dana Lee")
        drawer(dash, R.id.actionRecommend)
        // current returns the fragment the drawer item put on screen; the form is that fragment's
        // view.
        val form = current(dash)!!.requireView()
        // Proceed checks the fields in order: an empty name is refused first, then a missing
        // location.
        form.findViewById<View>(R.id.tvProceed).performClick()
        assertEquals("Please enter outlet name", ShadowToast.getTextOfLatestToast())

        form.findViewById<EditText>(R.id.edOutletName).setText("Zaatar House")
        form.findViewById<View>(R.id.tvProceed).performClick()
        assertEquals("Please enter outlet location", ShadowToast.getTextOfLatestToast())
        // The location field is filled only through the place picker, whose address lands in
        // edLocation.
        pickPlace(dash, form)
        assertEquals("Al Wasl Road, Jumeirah", text(form, R.id.edLocation))

        form.findViewById<View>(R.id.tvProceed).performClick()
        // On success the dashboard fragment comes back, and the test waits for it before reading
        // the toast.
        Host.until("the recommendation sent") { current(dash) is DashboardFragment }
        assertEquals("Thank you! We have received your recommendation for Zaatar House", ShadowToast.getTextOfLatestToast())
        // The server's log line carries the user's email, the outlet name, and the picked address
        // with its coordinates, so the recommendation was sent with all of them.
        assertTrue(BackendPlugin.lines().contains("RECOMMENDED by $email: Zaatar House at Al Wasl Road, Jumeirah (25.2,55.25)"))
    }

    /** The screen ends while the profile loads, and while a recommendation is on its way: the replies find it gone. */
    @Test
    fun theProfileOrARecommendationLeftBeforeItsReply() {
        // The account is made first; the dashboard is then built through a controller so the test
        // can end it by hand.
        skipSignUp("j20l-${System.nanoTime()}@example.com", "Dana Lee")
        val profile = open(DashboardActivity::class.java)
        // Selecting the profile through the drawer's menu starts the profile load, and the screen
        // is torn down straight after, before any reply.
        profile.get().findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.actionMyProfile, 0)
        profile.pause().stop().destroy()
        // settle(500) gives the reply time to arrive after the teardown; there are no assertions,
        // so the test fails only if something throws.
        Host.settle(500)

        // A second dashboard, this one for the recommendation, is built the same way.
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup()
        drawer(dashboard.get(), R.id.actionRecommend)
        val form = current(dashboard.get())!!.requireView()
        form.findViewById<EditText>(R.id.edOutletName).setText("Zaatar House")
        pickPlace(dashboard.get(), form)
        form.findViewById<View>(R.id.tvProceed).performClick()
        // Destroyed right after Proceed, while the recommendation request is still out.
        dashboard.pause().stop().destroy()
        Host.settle(500)
    }

    @Test
    fun termsShowTheirPageAndNeedHelpAddsTheSupportNumberAndOpensWhatsApp() {
        val dash = newUser("j22-${System.nanoTime()}@example.com", "Dana Lee")
        drawer(dash, R.id.actionTerms)
        val terms = Host.next(TermsConditionActivity::class.java)
        // The terms screen loads a fixed page in its WebView; the shadow reports the last URL
        // loaded.
        assertEquals("https://www.terms-portal.example/contact", shadowOf(terms.findViewById<WebView>(R.id.webView)).lastLoadedUrl)

        // Registers a provider under the contacts authority, so the app's contact lookups and the
        // insert below go to it.
        val contacts = Robolectric.setupContentProvider(ContactsStandIn::class.java, ContactsContract.AUTHORITY)
        // needHelp ends with Proceed, which first asks for the contacts permission.
        needHelp(dash)
        // lastRequestedPermission holds the request's code and permissions, which are used below
        // to answer it.
        val asked = shadowOf(dash).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.READ_CONTACTS))
        // Granted before the result is delivered, so permission checks inside the callback see it
        // as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*asked.requestedPermissions)
        dash.onRequestPermissionsResult(asked.requestCode, arrayOf(*asked.requestedPermissions), IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // With permission, the app's next intent is an insert of the support number into the
        // contacts app.
        val add = Host.nextIntent()!!
        assertEquals(ContactsContract.Intents.Insert.ACTION, add.action)
        assertEquals("+971500000000", add.getStringExtra(ContactsContract.Intents.Insert.PHONE))
        // The contacts app saves the number and reports back; without WhatsApp, the store opens on it.
        contacts.insert(ContactsContract.RawContacts.CONTENT_URI, ContentValues().apply {
            put(ContactsContract.PhoneLookup.DISPLAY_NAME, add.getStringExtra(ContactsContract.Intents.Insert.NAME))
            put(ContactsContract.PhoneLookup.NUMBER, add.getStringExtra(ContactsContract.Intents.Insert.PHONE))
        })
        // The contacts app's OK is delivered to the dashboard as the result of that insert intent.
        shadowOf(dash).receiveResult(add, Activity.RESULT_OK, null)
        Host.idle()
        // The app reads the real clock in Dubai; outside support hours it shows a notice instead,
        // and the test ends on that check.
        if (afterHoursInDubai()) return assertAfterHoursNotice()
        // Within support hours and with no chat app installed, the next intent is the store page
        // for that app.
        assertEquals("market://details?id=com.whatsapp", Host.nextIntent()!!.data.toString())

        // Installing the package makes the chat app present for the next attempt.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        needHelp(dash)
        val chat = Host.nextIntent()!!
        // The chat is a SEND intent addressed to the package, with a jid made of the support
        // number without its plus, followed by the chat domain.
        assertEquals(listOf(Intent.ACTION_SEND, "com.whatsapp", "971500000000@s.whatsapp.net", "Hi, I need help with the TravellerPass app."),
            listOf(chat.action, chat.`package`, chat.getStringExtra("jid"), chat.getStringExtra(Intent.EXTRA_TEXT)))
    }

    /**
     * Waits until the email field holds an @, which shows that the profile reply has filled the
     * form.
     */
    private fun openProfile(dash: DashboardActivity): View {
        drawer(dash, R.id.actionMyProfile)
        val form = (current(dash) as EditProfileFragment).requireView()
        Host.until("the profile") { text(form, R.id.tvEmail).contains("@") }
        return form
    }

    /** The place picker, from the form's location field: the user types the place and is done. */
    private fun pickPlace(dash: DashboardActivity, form: View) {
        // Tapping the field starts the picker; its fields are found by view tag and filled as if
        // typed.
        form.findViewById<View>(R.id.edLocation).performClick()
        val picker = Host.next(AutocompleteActivity::class.java)
        // lat and lng are typed as text, 25.2 and 55.25, and reappear in the backend line that the
        // recommendation test checks.
        for ((tag, value) in listOf("name" to "Zaatar House Jumeirah", "address" to "Al Wasl Road, Jumeirah", "lat" to "25.2", "lng" to "55.25"))
            picker.window.decorView.findViewWithTag<EditText>(tag).setText(value)
        // done finishes the picker with its result, which giveBack then passes to the dashboard.
        picker.window.decorView.findViewWithTag<View>("done").performClick()
        giveBack(dash, picker)
    }

    /** The screen the app opened for a result finished: its result goes back to the dashboard, as the system does. */
    private fun giveBack(dash: DashboardActivity, screen: Activity) {
        // The screen must already be finishing, so its result code and intent are final.
        assertTrue(screen.isFinishing)
        // receiveResult finds the request by the screen's own starting intent and delivers that
        // screen's code and data to the dashboard.
        shadowOf(dash).receiveResult(screen.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        // idle runs the work the result posted, so the form shows the new values before anything
        // reads it.
        Host.idle()
    }

    /** "Need help" from the drawer, then Proceed on the notice that names the support number. */
    private fun needHelp(dash: DashboardActivity) {
        drawer(dash, R.id.actionNeedHelp)
        // The notice must be the PermissionDialog, and its text must end with the support number
        // before Proceed is pressed.
        val notice = ShadowDialog.getLatestDialog() as PermissionDialog
        assertTrue(text(notice.window!!.decorView, R.id.tvDesc).endsWith("+971500000000"))
        notice.findViewById<View>(R.id.tvProceed).performClick()
        Host.idle()
    }

    // helpOnWhatsApp reads the real clock in Dubai's time zone, which a test can't move.
    private fun afterHoursInDubai() = Calendar.getInstance(TimeZone.getTimeZone("Asia/Dubai"))
        .let { it[Calendar.HOUR_OF_DAY] !in 10..21 || it[Calendar.DAY_OF_WEEK] == Calendar.FRIDAY }

    private fun assertAfterHoursNotice() {
        // Outside hours, the latest dialog must be an ErrorDialog that names the support hours.
        val notice = ShadowDialog.getLatestDialog() as ErrorDialog
        assertTrue(text(notice.window!!.decorView, R.id.tvDesc).contains("Our support hours are from"))
    }
}
