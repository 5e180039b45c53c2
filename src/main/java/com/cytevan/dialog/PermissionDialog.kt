/*
 * Shows a full-screen, non-cancellable dialog with a title and message supplied by the caller. The
 * close icon dismisses it, while the proceed button only runs the caller's listener and does not
 * dismiss the dialog itself.
 */
package com.cytevan.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.WindowManager

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.cytevan.R

class PermissionDialog(val mContext: Context, title: String, errorMessage: String, proceedClickListener: View.OnClickListener) : Dialog(mContext, R.style.CustomDialog) {
    init {
        setContentView(R.layout.dialog_permission)
        setCancelable(false)
        findViewById<AppCompatTextView>(R.id.tvDesc).text = errorMessage
        findViewById<AppCompatTextView>(R.id.tvTitle).text = title
        findViewById<AppCompatImageView>(R.id.ivClose).setOnClickListener { dismiss() }
        findViewById<AppCompatTextView>(R.id.tvProceed).setOnClickListener(proceedClickListener)
        // The window is sized after setContentView so that the dialog covers the whole screen;
        // FILL_PARENT behaves as MATCH_PARENT.
        window!!.setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT)
    }
}
