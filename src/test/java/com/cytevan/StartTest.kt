/*
 * Checks where the splash screen leads. It steps Host's clock across the splash delay and reads
 * the intent the splash starts, rather than an activity.
 */
package com.cytevan

import com.cytevan.activity.DashboardActivity
import com.cytevan.activity.HowItWorksActivity
import com.cytevan.activity.SplashVideoActivity
import com.cytevan.host.Host
import com.cytevan.prefs.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun splashOpensTheTourForANewUserAndTheDashboardForASignedInOne() {
        assertEquals("splash", RuntimeEnvironment.getApplication().resources.getResourceEntryName(2131689475))
        val splash = Host.launch(SplashVideoActivity::class.java)
        // 2900 ms starts nothing, and 200 ms more (3100 in all) starts the tour, so the splash
        // delay falls between the two.
        Host.advance(2900)
        assertNull(Host.nextIntent())
        Host.advance(200)
        val tour = Host.nextIntent()!!
        assertEquals(HowItWorksActivity::class.java.name, tour.component!!.className)
        assertTrue(tour.getBooleanExtra("IsFromRegister", false))
        assertTrue(splash.isFinishing)

        // With isLogin set in Prefs, the same launch and delay lead to the dashboard instead.
        Prefs(splash).isLogin = true
        Host.launch(SplashVideoActivity::class.java)
        Host.advance(3000)
        assertEquals(DashboardActivity::class.java.name, Host.nextIntent()!!.component!!.className)
    }
}
