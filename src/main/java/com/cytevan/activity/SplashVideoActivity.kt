/*
 * Shows a full-screen splash video, then after a fixed delay routes to DashboardActivity when
 * Prefs says the user is logged in. Otherwise it routes to HowItWorksActivity, flagged as coming
 * from register. onCreate applies night mode and makes the window title-less and fullscreen before
 * setting the layout. init starts the video and schedules mRunnable, and onDestroy removes that
 * callback.
 */
package com.cytevan.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.Window
import android.view.WindowManager

import androidx.appcompat.app.AppCompatDelegate

import com.cytevan.BaseActivity
import com.cytevan.R
import com.cytevan.prefs.Prefs

import kotlinx.android.synthetic.main.activity_splash.*

class SplashVideoActivity : BaseActivity() {

    private lateinit var mContext: Context
    private var mDelayHandler: Handler? = null
    // Delay in milliseconds, counted from init and independent of how long the video plays.
    private val SPLASH_DELAY: Long = 3000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (Prefs(this).isNightMode)
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        else
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        // requestWindowFeature must run before setContentView or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_splash)
        mContext = this
        init()
    }

    private fun init() {
        // Raw resource id of the splash video
        videoView.setVideoURI(Uri.parse("android.resource://" + packageName + "/" + R.raw.splash))
        videoView.start()
        // A null controller leaves the video without playback controls.
        videoView.setMediaController(null)

        // The no-argument Handler uses the current thread's looper, here the main thread.
        mDelayHandler = Handler()
        mDelayHandler!!.postDelayed(mRunnable, SPLASH_DELAY)
    }

    internal val mRunnable = Runnable {
        // Skips navigation if the activity is already finishing, e.g. after back was pressed
        // during the delay.
        if (!isFinishing) {

            // Login state is read when the delay ends, not when the splash starts.
            if (Prefs(mContext).isLogin) {
                startActivityWithAnim(Intent(mContext, DashboardActivity::class.java), false)
                finish()
            } else {
                startActivityWithAnim(
                    Intent(
                        mContext,
                        HowItWorksActivity::class.java
                    ).putExtra("IsFromRegister", true), false
                )
                finish()
            }
        }
    }

    // Removing the callback stops a pending route from starting a screen after this one is
    // destroyed.
    override fun onDestroy() {
        if (mDelayHandler != null)
            mDelayHandler!!.removeCallbacks(mRunnable)
        super.onDestroy()
    }
}
