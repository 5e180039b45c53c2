/*
 * Shows a full-screen overlay that closes on a tap anywhere on its root llMain layout, or on back
 * press, since it stays cancellable.
 */
package com.cytevan.dialog

import android.app.Dialog
import android.content.Context
import android.view.WindowManager
import android.widget.LinearLayout

import com.cytevan.R

class SwipeDialog(val mContext: Context) : Dialog(mContext, R.style.CustomDialog) {

    init {
        setContentView(R.layout.dialog_swipe)
        findViewById<LinearLayout>(R.id.llMain).setOnClickListener { dismiss() }
        window!!.setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT)
    }
}
