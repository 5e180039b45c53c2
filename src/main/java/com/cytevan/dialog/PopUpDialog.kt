/*
 * Builds a full-screen dialog from an optional PopUpInfoModel: its banner title and description
 * fill the text views, and its logo URL is loaded with Picasso. Unlike most of the other dialogs
 * it stays cancellable, and the proceed button only invokes the caller's listener.
 */
package com.cytevan.dialog

import android.app.Dialog
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.WindowManager

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.squareup.picasso.Picasso
import com.cytevan.R
import com.cytevan.model.PopUpInfoModel

class PopUpDialog(val mContext: Context, val model: PopUpInfoModel?, private val proceedClickListener: View.OnClickListener) : Dialog(mContext, R.style.CustomDialog) {
    init {
        setContentView(R.layout.dialog_popup)
        // With a null model both texts are set to null, so the text views show nothing.
        findViewById<AppCompatTextView>(R.id.tvTitle).text = model?.vBannertitle
        findViewById<AppCompatTextView>(R.id.tvDesc).text = model?.tDescription
        // A null or empty logo URL hides the image view instead of leaving an empty slot in the
        // layout.
        if(!TextUtils.isEmpty(model?.vBannerLogo)){
            Picasso.get().load(model?.vBannerLogo).into(findViewById<AppCompatImageView>(R.id.ivBanner))
        }else{
            findViewById<AppCompatImageView>(R.id.ivBanner).visibility = View.GONE
        }
        findViewById<AppCompatTextView>(R.id.tvProceed).setOnClickListener(proceedClickListener)
        window!!.setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT)
    }
}
