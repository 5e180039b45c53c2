package com.cytevan.dialog

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.telephony.PhoneNumberUtils
import android.view.View
import android.view.ViewGroup
import com.cytevan.R
import kotlinx.android.synthetic.main.dialog_error.*
import java.util.Calendar
import java.util.TimeZone

class ErrorDialog(
    val mContext: Context,
    errorMessage: String,
    isWhatsAppShow: Boolean
) :
    Dialog(mContext, R.style.CustomDialog) {

    /**
     * True only for the out-of-hours notice created in helpOnWhatsApp, which keeps that notice's
     * help button from opening yet another notice.
     */
    private val isWhatsAppShow = isWhatsAppShow

    init {
        setContentView(R.layout.dialog_error)
        // Back presses and outside taps are ignored, so the dialog closes only through ivClose or
        // tvHelp.
        setCancelable(false)

        tvDesc.text = errorMessage
        ivClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                dismiss()
            }
        })

        tvHelp.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Dismissed first so the notice or WhatsApp does not appear on top of this dialog.
                dismiss()
                helpOnWhatsApp()
            }
        })

        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

    }

    /*
* open whats app and go to the chat page with specified number
* */
    private fun helpOnWhatsApp() {
        // Switching the calendar's time zone makes HOUR_OF_DAY and DAY_OF_WEEK read in Asia/Dubai
        // local time, whatever zone the device uses.
        val calendar = Calendar.getInstance()
        calendar.timeZone = TimeZone.getTimeZone("Asia/Dubai")
        val hour = calendar.get(Calendar.HOUR_OF_DAY)

        if (!isWhatsAppShow) {
            // Outside the support hours (10:00–21:59, Saturday to Thursday) the notice is shown;
            // within them the help goes straight to WhatsApp.
            if (hour >= 22 || hour < 10 || calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                // Example: 22:00 or 09:59 local time, or any hour on a Friday, leads here; the new
                // notice has isWhatsAppShow true, so its help button skips this check.
                val errorDialog = ErrorDialog(
                    mContext = mContext,
                    errorMessage = "Our support team may not be operation during this time of day and there could be a delayed response. Leave us a message on WhatsApp +971500000100 and our team will get back to you as soon as they can. \n\nOur support hours are from \n10 AM - 10 PM Sat-Thu.",
                    isWhatsAppShow = true
                )
                errorDialog.show()

            } else {
                if (checkWhatsAppInstalled("com.whatsapp")) {
                    // setPackage limits this ACTION_SEND to WhatsApp; the jid extra names the chat
                    // as the stripped number plus the WhatsApp user domain, and EXTRA_TEXT
                    // pre-fills the message.
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    shareIntent.putExtra(
                        "jid",
                        PhoneNumberUtils.stripSeparators("971500000100") + "@s.whatsapp.net"
                    )
                    shareIntent.type = "text/plain";
                    shareIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        "Hi, I need help with the TravellerPass app."
                    )
                    shareIntent.setPackage("com.whatsapp")
                    mContext.startActivity(shareIntent)
                } else {
                    val uri = Uri.parse("market://details?id=com.whatsapp")
                    val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                    mContext.startActivity(goToMarket)
                }
            }
        } else {
            // This dialog is the notice itself, so there is no hour check: help always opens
            // WhatsApp or its store listing.
            if (checkWhatsAppInstalled("com.whatsapp")) {
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.putExtra(
                    "jid",
                    PhoneNumberUtils.stripSeparators("971500000100") + "@s.whatsapp.net"
                )
                shareIntent.type = "text/plain";
                shareIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    "Hi, I need help with the TravellerPass app."
                )
                shareIntent.setPackage("com.whatsapp")
                mContext.startActivity(shareIntent)
            } else {
                val uri = Uri.parse("market://details?id=com.whatsapp")
                val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                mContext.startActivity(goToMarket)
            }
        }
    }

    /*
   * method to check whether the app with the specified package name is installed
   * */
    private fun checkWhatsAppInstalled(packageName: String): Boolean {
        return try {
            // getPackageInfo throws NameNotFoundException when the package is not installed, which
            // maps to false; a normal return means it is installed.
            mContext.packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            false
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
            false
        }
    }
}
