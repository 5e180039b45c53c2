/*
 * The app's start on this machine, where Robolectric is its host (no device here). The README's start command runs
 * it: the backend stand-in starts (BackendPlugin), the launcher activity comes up as on a device, and this prints
 * the screen it reached. With -Dstart.email=<e-mail> that user first signs in through the app's own log-in and OTP
 * screens (with the OTP the stand-in printed), then the app is opened again.
 */
package com.cytevan.host

import com.cytevan.activity.SplashVideoActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
        println("[start] The app reached " + Host.nextIntent()?.component?.shortClassName)
    }
}
