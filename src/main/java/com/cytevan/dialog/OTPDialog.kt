/*
 * Shows a non-cancelable one-time-password dialog addressed to the email stored in Prefs. Proceed
 * sends a 4-character code to the listener with position 200, and resend sends position 100 with
 * an empty string; both then dismiss. The help link, the empty-code toast and back handling all
 * cast the context to DashboardActivity, so it must be that activity.
 */
package com.cytevan.dialog

import android.app.Dialog
import android.content.Context
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatTextView
import com.cytevan.R
import com.cytevan.activity.DashboardActivity
import com.cytevan.listener.ItemClickListener
import com.cytevan.prefs.Prefs
import com.cytevan.widget.PinEntryEditText

class OTPDialog(
        val mContext: Context,
        val listener: ItemClickListener
    ) : Dialog(mContext, R.style.CustomDialog) {

        init {
            setContentView(R.layout.dialog_otp)
            setCancelable(false)
            val prefs = Prefs(mContext)
            findViewById<AppCompatTextView>(R.id.tvOneTimePassword).text = "A One Time Password has been sent to\n${prefs.email}"
            findViewById<AppCompatTextView>(R.id.tvNeedHelp).setOnClickListener {
                (mContext as DashboardActivity).checkContactAddedOrNot(mContext, "Hi, I need help with the Wanderly app.")
            }
            findViewById<AppCompatTextView>(R.id.tvProceed).setOnClickListener {
                // An empty field shows a toast. A code of 1 to 3 characters does nothing, and the
                // dialog stays open.
                if (findViewById<PinEntryEditText>(R.id.edMerchantCode).text.toString().isNotEmpty()) {
                    // Only a complete 4-digit code is submitted
                    if (findViewById<PinEntryEditText>(R.id.edMerchantCode).text.toString().length == 4) {
                        // The listener tells submit from resend by the position argument: 200
                        // here, 100 below.
                        listener.onItemClick(200, findViewById<PinEntryEditText>(R.id.edMerchantCode).text.toString())
                        dismiss()
                    }
                }else{
                    (mContext as DashboardActivity).showToast(mContext, "Please enter your OTP here.")
                }
            }
            findViewById<AppCompatTextView>(R.id.tvResendOTP).setOnClickListener{
                listener.onItemClick(100, "")
                dismiss()
            }
            window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        }

    /**
     * setCancelable(false) stops the default back cancel. This override instead closes the dialog
     * and then passes the back press to the activity.
     */
    override fun onBackPressed() {
        dismiss()
        (mContext as DashboardActivity).onBackPressed()
    }
}
