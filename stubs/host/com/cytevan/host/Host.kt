/*
 * The Robolectric host's hands: what the start command (AppStart) and the tests share to run the app as a
 * user would on a device, against the backend stand-in. Replies come on OkHttp's threads and Retrofit posts
 * them to the main looper, so waiting means running that looper until what the user waits for is there.
 */
package com.cytevan.host

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.cytevan.R
import com.cytevan.activity.LoginActivity
import com.cytevan.activity.VerifyOTPActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

object Host {
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the app's clock run, as the user waiting on a screen. */
    fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main looper until [done] holds, or fails after [timeoutMs]. */
    fun until(what: String, timeoutMs: Long = 20000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /** Runs the main looper for [ms] of real time, as a user waiting on the screen, so that the replies under way arrive. */
    fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { idle(); Thread.sleep(10) }
    }

    /** The next activity the app started, or null. */
    fun nextIntent(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** Waits for the app to start [cls], then brings that screen up as the system would. */
    fun <T : Activity> next(cls: Class<T>, timeoutMs: Long = 20000): T {
        var intent: Intent? = null
        until("${cls.simpleName} to start", timeoutMs) {
            intent = nextIntent()?.takeIf { it.component?.className == cls.name } ?: intent
            intent != null
        }
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Brings up the launcher activity, as the system does when the user opens the app. */
    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** Signs [email] in through the app's log-in and OTP screens, with the OTP the stand-in printed; returns the OTP screen. */
    fun signIn(email: String, name: String = "Test User", phone: String = "501234567"): VerifyOTPActivity {
        val login = launch(LoginActivity::class.java)
        login.findViewById<EditText>(R.id.edUserName).setText(name)
        login.findViewById<EditText>(R.id.edEmail).setText(email)
        login.findViewById<EditText>(R.id.edPhoneNum).setText(phone)
        login.findViewById<View>(R.id.floatProceed).performClick()
        val otp = next(VerifyOTPActivity::class.java)
        otp.findViewById<EditText>(R.id.edOTP).setText(BackendPlugin.lastOtp(email))
        return otp
    }
}
