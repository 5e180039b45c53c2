/*
 * Shows a non-cancelable full-screen prompt with a GPS action, a second choice and a WhatsApp help
 * link. The two choices go to gpsClickListener and alphabeticListener. The close icon shares
 * alphabeticListener, so closing acts exactly like tapping llListOffer. Help checks support hours
 * on every tap: out of hours it shows an ErrorDialog notice, and otherwise it opens WhatsApp or
 * its store listing.
 */
package com.cytevan.dialog

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.telephony.PhoneNumberUtils
import android.view.View
import android.view.ViewGroup
import com.cytevan.R
import kotlinx.android.synthetic.main.dialog_gps.*
import java.util.Calendar
import java.util.TimeZone

class GPSDialog(
    val mContext: Context,
    gpsClickListener: View.OnClickListener,
    alphabeticListener: View.OnClickListener
) :
    Dialog(mContext, R.style.CustomDialog) {

    init {
        setContentView(R.layout.dialog_gps)
        // None of these buttons dismisses the dialog itself, so with cancel disabled, closing it
        // is left to the two listeners.
        setCancelable(false)

        tvTurnGPS.setOnClickListener(gpsClickListener)

        llListOffer.setOnClickListener(alphabeticListener)

        ivClose.setOnClickListener(alphabeticListener)

        tvHelp.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Unlike ErrorDialog, this dialog stays open underneath the notice or WhatsApp.
                helpOnWhatsApp()
            }
        })

        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /*
 * open whats app and go to the chat page with specified number
 * */
    private fun helpOnWhatsApp() {
        val calendar = Calendar.getInstance()
        // Asia/Dubai time; outside the support hours (10:00–21:59, Saturday to Thursday) the
        // notice is shown, within them WhatsApp opens directly.
        calendar.timeZone = TimeZone.getTimeZone("Asia/Dubai")
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        // Example: Thursday 21:59 gives hour 21 and opens WhatsApp, while 22:00 the same day, or
        // any hour on a Friday, shows the notice instead.
        if (hour >= 22 || hour < 10 || calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
            // Built with isWhatsAppShow true, so the notice's own help button goes straight to
            // WhatsApp without checking the hours again.
            val errorDialog = ErrorDialog(
                mContext = mContext,
                errorMessage = "Our support team may not be operation during this time of day and there could be a delayed response. Leave us a message on WhatsApp +971500000100 and our team will get back to you as soon as they can. \n\nOur support hours are from \n10 AM - 10 PM Sat-Thu.",
                isWhatsAppShow = true
            )
            errorDialog.show()
        } else {
            if (checkWhatsAppInstalled("com.whatsapp")) {
                // Same send intent as in ErrorDialog: setPackage keeps it to WhatsApp, jid selects
                // the chat and EXTRA_TEXT pre-fills the message.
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
            // Only NameNotFoundException is caught; it signals that the package is absent and
            // yields false.
            mContext.packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            false
        }

    }
}
