/*
 * Walks the sign-up and sign-in screens one by one under Robolectric. Host launches an activity,
 * moves the clock and hands over the next activity the app starts, and each step fills a form
 * through findViewById and performClick. Results are read back from toasts, shown dialogs, Prefs
 * and user(). Each sign-in code comes from BackendPlugin.lastOtp for the address that asked for
 * it. The private helpers at the end hold the form, dialog and OTP steps that several journeys
 * share.
 */
package com.cytevan

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.text.InputFilter
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import androidx.viewpager.widget.ViewPager
import com.cytevan.Screens.ask
import com.cytevan.Screens.drawer
import com.cytevan.Screens.newUser
import com.cytevan.Screens.text
import com.cytevan.Screens.user
import com.cytevan.activity.DashboardActivity
import com.cytevan.activity.EnterMembershipActivity
import com.cytevan.activity.HowItWorksActivity
import com.cytevan.activity.LoginActivity
import com.cytevan.activity.RegisterActivity
import com.cytevan.activity.SplashVideoActivity
import com.cytevan.activity.UserBirthdayActivity
import com.cytevan.activity.UserGenderActivity
import com.cytevan.activity.UserNationalityActivity
import com.cytevan.activity.UserSpendActivity
import com.cytevan.activity.UserStatusActivity
import com.cytevan.activity.VerifyOTPActivity
import com.cytevan.dialog.WelcomeDialog
import com.cytevan.host.BackendPlugin
import com.cytevan.host.Host
import com.cytevan.model.UserModel
import com.cytevan.network.WebServiceResponse
import com.cytevan.prefs.Prefs
import com.cytevan.utils.MerchantCodeValidation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

/** Sign-up and sign-in (J2–J6) from the app's start against the backend stand-in, and sign-in on the stand-in itself. */
@RunWith(RobolectricTestRunner::class)
class SignUpTest {
    private val ws get() = WebServiceResponse.getInstance()

    @Test
    fun backendSignsInOnlyWithTheOtpItPrinted() {
        val email = fresh("ws")
        // Asking for a code is what makes the backend issue one; lastOtp then reads the code it
        // printed for this address.
        assertEquals(1, ask { ws.checkEmail(email, it) }.status)
        val otp = BackendPlugin.lastOtp(email)!!
        // A wrong code goes first, so the test passes only if a refusal leaves the issued code
        // usable for the next attempt and that code is not 0000; both attempts send the code's
        // SHA-256, not the code itself.
        val wrong = ask { ws.validateUser("Cy", email, "501234567", "+971", "token", "udid", MerchantCodeValidation.HashSHA256("0000"), it) }
        assertEquals(0, wrong.status)
        val right = ask { ws.validateUser("Cy", email, "501234567", "+971", "token", "udid", MerchantCodeValidation.HashSHA256(otp), it) }
        val user = right.DATA as UserModel
        assertEquals(1, right.status)
        // A new account reports isRegistered 0 once its code is accepted; the full sign-up below
        // ends with 1.
        assertEquals(0, user.isRegistered)
        assertEquals("AED", user.tCurrency)
        // the session it issued is the one the app then sends
        Prefs(RuntimeEnvironment.getApplication()).accessToken = user.accesstoken!!
        Prefs(RuntimeEnvironment.getApplication()).userId = user.iUserID!!
        assertEquals(email, user().vEmail)
    }

    @Test
    fun j2TourOpensRegister() {
        Host.launch(SplashVideoActivity::class.java)
        Host.advance(3000)
        val tour = Host.next(HowItWorksActivity::class.java)
        val pager = tour.findViewById<ViewPager>(R.id.mPager)
        val skip = tour.findViewById<View>(R.id.tvSkipTour)
        // ViewPager builds its page views while it is measured, so links() finds none until the
        // decor view has been measured and laid out.
        layout(tour.window.decorView)
        assertEquals(4, pager.adapter!!.count)
        assertEquals(View.VISIBLE, skip.visibility)
        // On the first page, the one visible link other than Register moves the pager on; single()
        // fails if the held pages show more than one such link.
        links(pager).single { it.text != tour.getString(R.string.register) }.performClick()
        assertEquals(1, pager.currentItem)
        // On the last of the four pages, the skip link hides.
        pager.currentItem = 3
        assertEquals(View.GONE, skip.visibility)
        links(pager).single { it.text == tour.getString(R.string.register) }.performClick()
        Host.next(RegisterActivity::class.java)
        pager.currentItem = 2
        skip.performClick()
        Host.next(RegisterActivity::class.java)
    }

    /** The whole sign-up of a new user: J3 register, J5 OTP, the membership step, J6 profile steps, the welcome. */
    @Test
    fun newUserSignsUpFromTheTourToTheDashboard() {
        Host.launch(SplashVideoActivity::class.java)
        Host.advance(3000)
        Host.next(HowItWorksActivity::class.java).findViewById<View>(R.id.tvSkipTour).performClick()
        val register = Host.next(RegisterActivity::class.java)
        val email = fresh("new")
        assertChecksRefuse(register, R.id.edName)
        // Picking Oman must set the +968 code, a hint of two four-digit groups and an 8-character
        // limit on the phone field.
        pickCountry(register, "Oman", "+968", "XXXX XXXX", 8, 12)
        proceed(register, R.id.edName, "Ann", email, "91234567")

        val otp = Host.next(VerifyOTPActivity::class.java)
        assertEquals("+968", otp.intent.getStringExtra("CountryCode"))
        // Each extra's default is the opposite of the expected value, so a missing extra fails the
        // test too.
        assertFalse(otp.intent.getBooleanExtra("isFromLogin", true))
        enterRefusedOtp(otp)
        // The refusal is reported in the tvEmail view, not in a toast.
        assertEquals("Incorrect OTP. Please check and enter the correct OTP", otp.findViewById<TextView>(R.id.tvEmail).text)
        // Setting the text is enough, because the screen checks a code as it is typed, with no
        // button press.
        otp.findViewById<EditText>(R.id.edOTP).setText(BackendPlugin.lastOtp(email))

        val membership = Host.next(EnterMembershipActivity::class.java)
        val prefs = Prefs(membership)
        assertTrue(prefs.isLogin)
        assertEquals(email, prefs.email)
        assertEquals("Ann", prefs.userName)
        // The stored mobile number is the dialling code followed by the digits: +968 and 91234567
        // here.
        assertEquals("+96891234567", prefs.mobileNumber)
        assertEquals("Ann", text(membership, R.id.tvUserName))
        assertEquals("Monthly: OMR 5", text(membership, R.id.tvMonthlyPrice))
        assertEquals("Yearly: OMR 45", text(membership, R.id.tvYearlyPrice))
        // Kept to compare with the welcome dialog's message on the dashboard.
        val welcome = text(membership, R.id.tvMessage)
        membership.findViewById<EditText>(R.id.edMembershipNum).setText("TP-4821")
        click(membership, R.id.tvSubmit)

        val birthday = Host.next(UserBirthdayActivity::class.java)
        click(birthday, R.id.edYear)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // This is 18 years before now; maxDate may differ by up to a minute either way, because
        // the two clocks are read at different moments.
        val adult = Calendar.getInstance().apply { add(Calendar.YEAR, -18) }
        assertEquals(adult.timeInMillis.toDouble(), picker.datePicker.maxDate.toDouble(), 60_000.0)   // 18 years ago at the latest
        // Months count from 0, so 4 is May and the stored birth date comes out as 1990-05-03.
        picker.updateDate(1990, 4, 3)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle()
        click(birthday, R.id.tvSubmit)

        val nationality = Host.next(UserNationalityActivity::class.java)
        click(nationality, R.id.tvNationality)
        pick(ShadowDialog.getLatestDialog(), "India")
        assertEquals("India", text(nationality, R.id.tvNationality))
        click(nationality, R.id.tvSubmit)
        val gender = Host.next(UserGenderActivity::class.java)
        click(gender, R.id.ivFemale)
        click(gender, R.id.tvSubmit)
        val status = Host.next(UserStatusActivity::class.java)
        click(status, R.id.ivMarried)
        click(status, R.id.tvSubmit)
        val spend = Host.next(UserSpendActivity::class.java)
        assertEquals("OMR 0-100", spend.findViewById<EditText>(R.id.edAmount).hint.toString())
        spend.findViewById<EditText>(R.id.edAmount).setText("60")
        click(spend, R.id.tvSubmit)

        Host.next(DashboardActivity::class.java)
        // Exactly one welcome dialog is shown, and it carries the message the membership screen
        // displayed.
        assertEquals(welcome, ShadowDialog.getShownDialogs().filterIsInstance<WelcomeDialog>().single().message)
        val held = user()
        // The age is expected as this year minus 1990, whether or not 3 May has passed yet this
        // year.
        assertEquals(listOf("TP-4821", "1990-05-03", "${Calendar.getInstance().get(Calendar.YEAR) - 1990}", "India", "Female", "Married", "60", "+968"),
            listOf(held.iMembershipCode, held.dBirthdate, held.iAge, held.vCountry, held.eGender, held.eMaritalStatus, held.iSpend, held.vMobileCountryCode))
        assertEquals(1, held.isRegistered)
    }

    /** J4, after a first sign-up that skipped the membership step and every profile step. */
    @Test
    fun returningUserLogsInToTheDashboard() {
        val email = fresh("back")
        newUser(email, "Bea")
        assertEquals(1, ShadowDialog.getShownDialogs().filterIsInstance<WelcomeDialog>().size)
        val skipped = user()
        assertEquals(1, skipped.isRegistered)
        assertEquals(listOf("", "", "", "", "", ""), listOf(skipped.iMembershipCode, skipped.dBirthdate, skipped.vCountry,
            skipped.eGender, skipped.eMaritalStatus, skipped.iSpend))

        val login = Host.launch(LoginActivity::class.java)
        assertChecksRefuse(login, R.id.edUserName)
        // India sets +91, a hint of two five-digit groups and a 10-character limit.
        pickCountry(login, "India", "+91", "XXXXX XXXXX", 10, 113)
        proceed(login, R.id.edUserName, "Bea", email, "9876543210")
        val otp = Host.next(VerifyOTPActivity::class.java)
        // The extra defaults to false, so only an extra of true passes.
        assertTrue(otp.intent.getBooleanExtra("isFromLogin", false))
        otp.findViewById<EditText>(R.id.edOTP).setText(BackendPlugin.lastOtp(email))
        val dashboard = Host.next(DashboardActivity::class.java)
        // what the log-in sent and got back stays out of the device's log in a release build
        assertTrue(ShadowLog.getLogs().none { it.msg.contains(email) })

        // the drawer's "How it works" opens the tour without its skip link
        drawer(dashboard, R.id.actionWork)
        val tour = Host.next(HowItWorksActivity::class.java)
        // The extra defaults to true, so only an extra of false passes, unlike the splash's launch
        // of the tour.
        assertFalse(tour.intent.getBooleanExtra("IsFromRegister", true))
        assertEquals(View.GONE, tour.findViewById<View>(R.id.tvSkipTour).visibility)
    }

    /** J5's refusals: Validate with no code, Resend, five wrong codes each clearing the pin, the sixth back to log-in. */
    @Test
    fun wrongOtpsAreRefusedAndTheSixthReturnsToLogin() {
        val email = fresh("otp")
        // No country is picked here, so the phone goes with whatever code the form starts with.
        proceed(Host.launch(LoginActivity::class.java), R.id.edUserName, "Cy", email, "501234567")
        val otp = Host.next(VerifyOTPActivity::class.java)
        click(otp, R.id.tvValidate)
        assertEquals("Please enter your OTP", ShadowToast.getTextOfLatestToast())
        val first = BackendPlugin.lastOtp(email)!!
        click(otp, R.id.tvResendOTP)
        // Counts the backend's printed lines for this address; two means the resent code is out
        // and lastOtp now returns it.
        Host.until("a second OTP") { BackendPlugin.lines().count { it.startsWith("OTP for $email: ") } == 2 }
        // the first code, when the resent one differs, is no longer taken; then wrong codes, five in all
        (listOf(first).filter { it != BackendPlugin.lastOtp(email) } + List(5) { "0000" }).take(5).forEach { enterRefusedOtp(otp, it) }
        // After five refusals, the note that a code was sent is hidden.
        assertEquals(View.GONE, otp.findViewById<View>(R.id.tvPasswordSent).visibility)
        // The sixth wrong code sends the user back to LoginActivity and closes this screen.
        otp.findViewById<EditText>(R.id.edOTP).setText("0000")
        Host.next(LoginActivity::class.java)
        assertTrue(otp.isFinishing)
    }

    /**
     * nanoTime makes each call's address differ, so every test signs up with an address no other
     * test has used.
     */
    private fun fresh(tag: String) = "t5-$tag-${System.nanoTime()}@example.com"

    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    private fun layout(v: View) {
        // Fixed, exact sizes make RecyclerView and ViewPager lay out their children as on a
        // 1080×1920 screen.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 1080, 1920)
    }

    /** The tour pages' visible links. */
    private fun links(pager: ViewPager) =
        pager.children.map { it.findViewById<TextView>(R.id.textViewRegister) }.filter { it.visibility == View.VISIBLE }.toList()

    /** Types [query] in a country dialog's search and taps the first country it lists. */
    private fun pick(dialog: Dialog, query: String) {
        // Typing the query filters the list; the layout that follows makes the RecyclerView bind
        // its rows, so child 0 is the first match.
        dialog.findViewById<EditText>(R.id.edSearch).setText(query)
        layout(dialog.window!!.decorView)
        dialog.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).getChildAt(0).performClick()
        assertFalse(dialog.isShowing)
    }

    private fun pickCountry(form: Activity, country: String, code: String, hint: String, maxLength: Int, countryId: Int) {
        click(form, R.id.tvCountryCode)
        pick(ShadowDialog.getLatestDialog(), country)
        val phone = form.findViewById<EditText>(R.id.edPhoneNum)
        assertEquals("$code-", text(form, R.id.tvCountryCode))
        assertEquals(hint, phone.hint.toString())
        // single() also asserts that the phone field has exactly one InputFilter.
        assertEquals(maxLength, (phone.filters.single() as InputFilter.LengthFilter).max)
        assertEquals(countryId, Prefs(form).countryCode)
    }

    private fun proceed(form: Activity, nameId: Int, name: String, email: String, phone: String) {
        form.findViewById<EditText>(nameId).setText(name)
        form.findViewById<EditText>(R.id.edEmail).setText(email)
        form.findViewById<EditText>(R.id.edPhoneNum).setText(phone)
        click(form, R.id.floatProceed)
    }

    /** Empty name, invalid e-mail, phone under 7 digits: each refused with its message, in that order. */
    private fun assertChecksRefuse(form: Activity, nameId: Int) {
        // Drains Host's queue of started activities, so the final check sees only what these
        // attempts start.
        while (Host.nextIntent() != null) Unit
        // Each set breaks one field only: an empty name, an address with no dot after the @, and a
        // six-digit phone.
        for ((input, message) in listOf(
                listOf("", "ann@example.com", "91234567") to "Please enter your name",
                listOf("Ann", "ann@example", "91234567") to "Please enter your valid email address",
                listOf("Ann", "ann@example.com", "912345") to "Please enter your valid mobile number")) {
            proceed(form, nameId, input[0], input[1], input[2])
            assertEquals(message, ShadowToast.getTextOfLatestToast())
        }
        assertEquals(null, Host.nextIntent())
    }

    /** Types a wrong code; the screen says so and clears the pin. */
    private fun enterRefusedOtp(otp: VerifyOTPActivity, code: String = "0000") {
        val pin = otp.findViewById<EditText>(R.id.edOTP)
        pin.setText(code)
        // The screen clears the pin once it refuses a code, so an empty field marks the refusal.
        Host.until("the code to be refused") { pin.text.isEmpty() }
        assertFalse(otp.isFinishing)
    }
}
