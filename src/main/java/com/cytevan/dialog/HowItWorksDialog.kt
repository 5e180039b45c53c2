/*
 * Builds a full-screen "how it works" dialog from a DeliveryPopUpModel. Its two message strings
 * are rendered as HTML into the description views, and the top image is sized to half the display
 * height. The "got it" tap goes straight to the caller's listener. The constructor reads the
 * window manager through an OfferDetailsActivity cast, so the dialog must be created with that
 * activity as its context. setHowItWorksText is a second way to fill the lower description,
 * showing newline-separated text as bullet points.
 */
package com.cytevan.dialog

import android.app.Dialog
import android.content.Context
import android.os.Build
import android.text.Html
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BulletSpan
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.cytevan.R
import com.cytevan.activity.OfferDetailsActivity
import com.cytevan.model.DeliveryPopUpModel

class HowItWorksDialog(
    val mContext: Context,
    deliveryPopUpModel: DeliveryPopUpModel?,
    clickListener: View.OnClickListener
) : Dialog(mContext, R.style.CustomDialog) {

    init {
        setContentView(R.layout.dialog_how_it_works)
        val displayMetrics = DisplayMetrics()
        // Any other Context type fails this cast with a ClassCastException before the dialog is
        // built.
        val windowManager = (mContext as OfferDetailsActivity).windowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels
        val imageViewCountry = findViewById<View>(R.id.imageViewCountry) as AppCompatImageView
        val params = imageViewCountry.layoutParams
        // The existing layout params are changed in place before the dialog is first laid out; for
        // example, a 2400 px tall display gives a 1200 px image.
        params.height = height / 2

        // API 24 and above need the flags overload, and older releases only have the
        // single-argument form. Trimming removes the leading and trailing newlines that paragraph
        // tags leave in the Spanned result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            (findViewById<View>(R.id.tvDesc1) as TextView).text =
                Html.fromHtml(deliveryPopUpModel?.dPopupMessage1?.trim(), Html.FROM_HTML_MODE_LEGACY).trim()
        } else {
            (findViewById<View>(R.id.tvDesc1) as TextView).text =
                Html.fromHtml(deliveryPopUpModel?.dPopupMessage1?.trim()).trim()
        }


        // Unlike the first message, this result is not trimmed, so any trailing blank lines from
        // the HTML stay in the view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            (findViewById<View>(R.id.tvDesc2) as TextView).text =
                Html.fromHtml(deliveryPopUpModel?.dPopupMessage2?.trim(), Html.FROM_HTML_MODE_LEGACY)
        } else {
            (findViewById<View>(R.id.tvDesc2) as TextView).text =
                Html.fromHtml(deliveryPopUpModel?.dPopupMessage2?.trim())
        }

        // The dialog does not dismiss itself here; closing it is left to the caller's listener.
        findViewById<AppCompatTextView>(R.id.tvGotIt).setOnClickListener(clickListener)
        // Set after setContentView so the window fills the screen instead of wrapping its content.
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
    }


    /**
     * Splits the text on newlines, drops trailing empty entries and trims each line. Each line
     * gets a BulletSpan with a 10 dp gap. For example, "A\nB\n" becomes two bulleted lines "A" and
     * "B"; an empty line in the middle still gets its own bullet.
     */
    private fun setHowItWorksText(mEntity: String?) {
        val langStr = mEntity?.split("\n".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()
        val px = dp(10).toInt()
        val builder = SpannableStringBuilder()
        // A null mEntity makes langStr null, so this throws a NullPointerException.
        for ((i, str) in langStr!!.withIndex()) {
            val bullets = str.trim { it <= ' ' }
            val spannable = SpannableString(bullets)
            val span: BulletSpan = BulletSpan(px)
            spannable.setSpan(span, 0, bullets.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.append(spannable)
            // A separator goes only between entries, so the text never ends with an empty bulleted
            // line.
            if(i+1 < langStr.size){
                builder.append("\n")
            }
        }
        val tvDesc2: TextView = findViewById<View>(R.id.tvDesc2) as TextView
        tvDesc2.text = builder
    }

    /**
     * Converts dp to pixels using the screen density; at density 2.625, dp(10) is 26.25, which the
     * caller truncates to 26.
     */
    private fun dp(value: Int): Float {
        return value * mContext.getResources().getDisplayMetrics().density
    }
}
