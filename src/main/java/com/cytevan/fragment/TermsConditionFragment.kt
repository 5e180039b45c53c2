/*
 * Shows an offer's terms and conditions as a bulleted list. onCreateView inflates the layout and
 * reads the OfferDetailModel stored under the "Offers" argument. onViewCreated then hands that
 * model's HeaderInfo.tTearmsConditions text, if present, to setTermsText, which fills tvTerms. The
 * order matters: setTermsText reads the fragment's view, which exists only after onCreateView has
 * returned.
 */
package com.cytevan.fragment

import android.content.Context
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BulletSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.cytevan.R
import com.cytevan.activity.OfferDetailsActivity
import com.cytevan.model.OfferDetailModel

class TermsConditionFragment : Fragment() {

    private var mContext: Context? = null
    private var offerDetail: OfferDetailModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_offer_terms, container, false)
        // The cast succeeds only when the host activity is an OfferDetailsActivity.
        mContext = activity as OfferDetailsActivity
        offerDetail = arguments?.getSerializable("Offers") as OfferDetailModel
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        offerDetail?.HeaderInfo?.tTearmsConditions?.let { setTermsText(it) }
    }


    // Shows each '|'-separated term as its own bulleted line
    private fun setTermsText(terms: String?) {
        // Trimming drops leading and trailing spaces and control characters, and every '|' becomes
        // a line break, so " A|B " becomes "A\nB".
        val text = terms?.trim { it <= ' ' }?.replace("|", "\n")
        // dropLastWhile removes only trailing empty pieces, so "A\nB\n" yields ["A", "B"]. The
        // only caller passes non-null text, so the !! holds there.
        val lines: Array<String> = text?.split("\n".toRegex())
                ?.dropLastWhile { it.isEmpty() }?.toTypedArray()!!
        // Converts 10dp to pixels for the gap between bullet and text, for example 20 px at
        // density 2.0.
        val gapWidth = dp(10).toInt()
        val ssb = SpannableStringBuilder()
        for (i in lines.indices) {
            val line = lines[i].trim { it <= ' ' }
            val spannable = SpannableString(line)
            val bullet = BulletSpan(gapWidth)
            // The span covers the whole trimmed line, so each line becomes one bulleted paragraph.
            spannable.setSpan(
                    bullet, 0,
                    line.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            ssb.append(spannable)
            // A newline goes only between lines, so no empty bullet follows the last one.
            if (i + 1 < lines.size) {
                ssb.append("\n")
            }
        }
        view!!.findViewById<AppCompatTextView>(R.id.tvTerms).text = ssb
    }

    /**
     * Converts dp to pixels by multiplying by the screen density, so 10 at density 3.0 gives 30f.
     */
    private fun dp(dp: Int): Float {
        return resources.displayMetrics.density * dp
    }
}
