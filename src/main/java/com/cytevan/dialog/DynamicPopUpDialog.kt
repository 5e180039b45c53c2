/*
 * Builds a full-screen pop-up from a PopUpModel: an image sized from the screen height, a title
 * and a description. Closing is left to the caller's listener on tvClose. The image loads
 * asynchronously through Picasso while a progress bar shows, and either success or error hides the
 * bar.
 */
package com.cytevan.dialog

import android.app.Dialog
import android.content.Context
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.cytevan.R
import com.cytevan.activity.DashboardActivity
import com.cytevan.model.PopUpModel
import kotlinx.android.synthetic.main.dialog_dynamic_popup.*

class DynamicPopUpDialog(
    context: Context,
    model: PopUpModel,
    clickListener: View.OnClickListener
) : Dialog(context, R.style.CustomDialog) {


    init {
        setContentView(R.layout.dialog_dynamic_popup)

        // The context must be a DashboardActivity, since its window manager is used to read the
        // display height; any other context fails the cast.
        val displayMetrics = DisplayMetrics()
        (context as DashboardActivity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels
        // Half the screen height plus 200 px, e.g. a 1920 px tall display gives 960 + 200 = 1160
        // px.
        imageViewCountry.layoutParams.height = (height / 2) + (200)
        // A blank image URL skips loading and shows the placeholder directly.
        if (model.iPopupImage.isNotEmpty())
            Picasso.get().load(model.iPopupImage).into(
                imageViewCountry,
                object : Callback {
                    override fun onSuccess() {
                        progressBar.visibility = View.GONE
                    }

                    override fun onError(e: Exception?) {
                        progressBar.visibility = View.GONE
                        imageViewCountry.setImageResource(R.drawable.ic_placeholder_v)
                    }
                })
        else
            imageViewCountry.setImageResource(R.drawable.ic_placeholder_v)

        textViewTitle.text = model.iPopupTitle

        textViewDesc.text = model.tDescription

        tvClose.setOnClickListener(clickListener)

        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
