/*
 * The app's start on this machine, where Robolectric is its host (no device here). The README's start command runs
 * it: the backend stand-in starts (BackendPlugin), the launcher activity comes up as on a device, the screen that it
 * starts comes up in turn and loads from the stand-in for a few seconds, and this prints what that screen shows.
 * With -Dstart.email=<e-mail> that user first signs in through the app's own log-in and OTP screens (with the OTP
 * the stand-in printed), then the app is opened again.
 */
package com.cytevan.host

import android.app.Activity
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.cytevan.R
import com.cytevan.activity.DashboardActivity
import com.cytevan.activity.HowItWorksActivity
import com.cytevan.activity.SplashVideoActivity
import com.cytevan.dialog.DynamicPopUpDialog
import com.google.android.material.tabs.TabLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        System.getProperty("start.email")?.takeIf { it.isNotEmpty() }?.let {
            Host.signIn(it)
            Host.until("the sign-in") { Host.nextIntent() != null }
        }
        Host.launch(SplashVideoActivity::class.java)
        Host.advance(3000)
        val asked = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()
        val screen = Host.next(Class.forName(asked.component!!.className).asSubclass(Activity::class.java))
        Host.settle(5000)
        println("[start] The app reached " + screen.componentName.shortClassName)
        println("[start] It shows " + shows(screen))
    }

    private fun shows(screen: Activity): String = when (screen) {
        is DashboardActivity -> {
            val tabs = screen.findViewById<TabLayout>(R.id.tabLayout)
            val popUp = ShadowDialog.getShownDialogs().filterIsInstance<DynamicPopUpDialog>().lastOrNull { it.isShowing }
            "the tabs " + (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text } +
                " and the pop-up " + (popUp?.findViewById<TextView>(R.id.textViewTitle)?.text?.let { "\"$it\"" } ?: "(none)")
        }
        is HowItWorksActivity -> "the tour, ${screen.findViewById<ViewPager>(R.id.mPager).adapter?.count} pages"
        else -> "its layout"
    }
}
