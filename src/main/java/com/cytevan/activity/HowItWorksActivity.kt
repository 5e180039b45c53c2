/*
 * Runs a four-page illustrated tour in a ViewPager, with a page transformer for the swipe effect
 * and the screen's pixel size passed to the pager adapter. Taps that the adapter reports either
 * move the tour to the second page or open RegisterActivity. When the activity is started with
 * IsFromRegister set, a bold "Skip tour & REGISTER" link opens registration, and a page-change
 * listener hides that link on the last page and shows it again on any other page.
 */
package com.cytevan.activity

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.DisplayMetrics
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.cytevan.BaseActivity
import com.cytevan.R
import com.cytevan.adapter.HowItWorksPagerAdapter
import com.cytevan.listener.ItemClickListener
import com.cytevan.widget.ViewPagerStack
import kotlinx.android.synthetic.main.activity_how_it_works.*

class HowItWorksActivity : BaseActivity() {
    private lateinit var mContext: Context
    private lateinit var adapter: HowItWorksPagerAdapter
    // Set only from the launch extras; getBoolean yields false when the key is missing, so every
    // IsFromRegister branch is skipped by default.
    private var isFromRegister = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_how_it_works)
        mContext = this
        init()
    }

    private fun init() {
        val bundle = intent.extras
        if (bundle != null) {
            isFromRegister = bundle.getBoolean("IsFromRegister")
            if (isFromRegister) {
                tvSkipTour.visibility = View.VISIBLE
            }
        }
        // Page order follows this list, and its four entries make index 3 the last page tested in
        // onPageSelected.
        val arrayList: ArrayList<Int> = ArrayList()
        arrayList.add(R.drawable.ic_hw_1)
        arrayList.add(R.drawable.ic_hw_2)
        arrayList.add(R.drawable.ic_hw_3)
        arrayList.add(R.drawable.ic_hw_4)
        // Full display width and height in pixels, handed to the adapter for sizing its pages.
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels
        val width = displayMetrics.widthPixels
        adapter = HowItWorksPagerAdapter(mContext, arrayList, isFromRegister, width, height,
                object : ItemClickListener {
                    override fun onItemClick(position: Int, obj: Any?) {
                        // The adapter's position 0 advances the tour to page 1; any other position
                        // leaves the tour for registration.
                        if (position == 0) {
                            mPager.currentItem = 1
                        } else startActivity(Intent(mContext, RegisterActivity::class.java))
                    }
                })
        mPager.adapter = adapter
        // With four pages and a limit of 3, every page stays within range of the current one, so
        // all pages are kept alive while swiping.
        mPager.offscreenPageLimit = 3
        mPager.setPageTransformer(true, ViewPagerStack())
        tvSkipTour.setOnClickListener { startActivity(Intent(mContext, RegisterActivity::class.java)) }
        val spanString: Spannable = SpannableString("Skip tour & REGISTER")
        // Index 11 is the space before "REGISTER" in "Skip tour & REGISTER", so " REGISTER"
        // through the end is bold.
        spanString.setSpan(StyleSpan(Typeface.BOLD), 11, spanString.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        tvSkipTour.text = spanString
        mPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(i: Int, v: Float, i1: Int) {}
            override fun onPageSelected(i: Int) {
                // Index 3 is the final page; the visibility toggle applies only when opened from
                // registration, otherwise the link is never touched here.
                if (i == 3) {
                    if (isFromRegister) {
                        tvSkipTour.visibility = View.GONE
                    }
                } else {
                    if (isFromRegister) {
                        tvSkipTour.visibility = View.VISIBLE
                    }
                }
            }

            override fun onPageScrollStateChanged(i: Int) {}
        })
    }
}
