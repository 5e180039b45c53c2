/*
 * Shows a fixed-content, non-cancellable full-screen dialog whose only exit is the close icon.
 */
package com.cytevan.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.WindowManager

import androidx.appcompat.widget.AppCompatImageView

import com.cytevan.R

class ShoutDialog(val mContext: Context) : Dialog(mContext, R.style.CustomDialog), View.OnClickListener {

    init {
        setContentView(R.layout.dialog_give_shout)
        setCancelable(false)
        findViewById<AppCompatImageView>(R.id.ivClose).setOnClickListener(this)
        window!!.setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT)
    }

    /**
     * The dialog serves as its own click listener and dispatches on the view id; any other id is
     * ignored.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivClose -> dismiss()
        }
    }
}
