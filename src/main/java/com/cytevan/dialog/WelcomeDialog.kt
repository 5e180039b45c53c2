/*
 * Shows a non-cancellable full-screen welcome dialog with an optional message and a help link to
 * WhatsApp support. Tapping help dismisses the dialog and then calls helpOnWhatsApp, which checks
 * the current hour and weekday. Outside support hours it shows an ErrorDialog notice instead.
 * Otherwise it opens a WhatsApp send with prefilled text or, when WhatsApp is missing, its store
 * listing.
 */
package com.cytevan.dialog

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.telephony.PhoneNumberUtils
import android.view.WindowManager

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.cytevan.R

class WelcomeDialog(private val mContext: Context, val message: String?) : Dialog(mContext, R.style.CustomDialog) {


    init {
        setContentView(R.layout.dialog_welcome)
        setCancelable(false)
        findViewById<AppCompatImageView>(R.id.ivClose).setOnClickListener { dismiss() }
        findViewById<AppCompatTextView>(R.id.tvDesc).text = message
        findViewById<AppCompatTextView>(R.id.tvHelp).setOnClickListener {
            // Dismissing first means this dialog is not left showing under the ErrorDialog, or
            // when the user comes back from WhatsApp.
            dismiss()
            helpOnWhatsApp()
        }
        window!!.setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT)
    }

    private fun helpOnWhatsApp() {
        val cal: java.util.Calendar = java.util.Calendar.getInstance()
        // With the zone set, HOUR_OF_DAY and DAY_OF_WEEK are read in Asia/Dubai time whatever the
        // device's own zone is.
        cal.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Dubai"))
        // Outside the support hours (10:00–21:59, Saturday to Thursday) the notice is shown. For
        // example, 08:00 Dubai time shows it, 11:00 on a Sunday opens WhatsApp directly.
        val hour = cal.get(java.util.Calendar.HOUR_OF_DAY)
        if (hour >= 22 || hour < 10 || cal.get(java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.FRIDAY) {
            val errorDialog = ErrorDialog(mContext, "Our support team may not be operation during this time of day and there could be a delayed response. Leave us a message on WhatsApp +15555550100 and our team will get back to you as soon as they can. \n\nOur support hours are from \n10 AM - 10 PM Sat-Thu.", true)
            errorDialog.show()
        } else {
            if (checkWhatsAppInstalled("com.whatsapp")) {
                // The jid extra is the number with separators stripped, followed by the WhatsApp
                // user suffix.
                val strippedPhoneNumber = PhoneNumberUtils.stripSeparators("15555550100") + "@s.whatsapp.net"
                val intent = Intent(Intent.ACTION_SEND)
                intent.putExtra("jid", strippedPhoneNumber)
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_TEXT, "Hi, I need help with the TravellerPass app.")
                // Restricting the send intent to the WhatsApp package skips the app chooser.
                intent.setPackage("com.whatsapp")
                mContext.startActivity(intent)
            } else {
                /*WhatsApp not installed*/
                val uri = Uri.parse("market://details?id=com.whatsapp")
                val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                mContext.startActivity(goToMarket)
            }
        }
    }

    /**
     * Returns true when the package manager knows the package; the NameNotFoundException thrown
     * for an absent package maps to false.
     */
    private fun checkWhatsAppInstalled(packageName: String): Boolean {
        try {
            val packageManager = mContext.packageManager
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            return true
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            return false
        }
    }
}
