/*
 * Shows a web page in a WebView with JavaScript enabled, under the toolbar that BaseActivity's
 * helpers set up.
 */
package com.cytevan.activity

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.View
import android.webkit.WebViewClient

import com.cytevan.BaseActivity
import com.cytevan.R

import kotlinx.android.synthetic.main.activity_terms_condition.*

class TermsConditionActivity : BaseActivity() {

    private lateinit var mContext: Context

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms_condition)
        mContext = this
        setToolbar()
        setNavigationHomeAsUp(0)
        init()

    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun init() {
        val webSettings = webView.settings
        // The annotation only suppresses the lint warning; JavaScript really runs for the loaded
        // page.
        webSettings.javaScriptEnabled = true
        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser app.
        webView.webViewClient = WebViewClient()

        webView.loadUrl("https://www.terms-portal.example/contact")
    }
}
