/*
 * Shows a no-internet dialog that the user can only close with its close icon. Its help link sends
 * the user to WhatsApp support, checked against support hours in Asia/Dubai time. Outside those
 * hours an ErrorDialog explains the delay. Inside them, a WhatsApp send intent is started if that
 * app is installed; otherwise the store page for WhatsApp is opened.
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
import java.util.Calendar
import java.util.TimeZone

class InternetDialog(val mContext: Context) : Dialog(mContext, R.style.CustomDialog) {

    init {
        setContentView(R.layout.dialog_no_internet)
        // Back and outside taps do not close the dialog, so ivClose's dismiss is the only way out.
        setCancelable(false)

        findViewById<AppCompatImageView>(R.id.ivClose).setOnClickListener {
            dismiss()
        }
        findViewById<AppCompatTextView>(R.id.tvHelp).setOnClickListener {
            helpOnWhatsApp()
        }
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
    }

    /**
     * Support hours are checked in Asia/Dubai time, not the device's zone. Outside them (10:00–21:59,
     * Saturday to Thursday) the delay notice is shown instead of opening WhatsApp.
     */
    private fun helpOnWhatsApp() {
        val calendar = Calendar.getInstance()
        val timeZone = TimeZone.getTimeZone("Asia/Dubai")
        // Changing the zone keeps the same instant and recomputes the fields, so 06:30 UTC reads
        // as 10:30 here, which is inside hours.
        calendar.timeZone = timeZone
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        // The hour 22 is excluded and 10 is included, so 21:59 is inside hours and 22:00 is not.
        // All of Friday counts as outside.
        if (hour >= 22 || hour < 10 || calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
            val errorDialog = ErrorDialog(mContext, "Our support team may not be operation during this time of day and there could be a delayed response. Leave us a message on WhatsApp +971500000123 and our team will get back to you as soon as they can. \n\nOur support hours are from \n10 AM - 10 PM Sat-Thu.", true)
            errorDialog.show()
        } else {
            if (checkWhatsAppInstalled("com.whatsapp")) {
                val phoneNumber = "971500000123"
                val sendIntent = Intent("android.intent.action.SEND")
                // Separators are stripped, and the digits are joined with the WhatsApp user domain
                // to address the chat.
                sendIntent.putExtra("jid", PhoneNumberUtils.stripSeparators(phoneNumber) + "@s.whatsapp.net")
                sendIntent.type = "text/plain"
                val text = "Hi, I need help with the Wanderly app."
                sendIntent.putExtra(Intent.EXTRA_TEXT, text)
                // Limiting the intent to the WhatsApp package sends it there directly, with no app
                // chooser.
                sendIntent.setPackage("com.whatsapp")
                mContext.startActivity(sendIntent)
            } else {
                val uri: Uri = Uri.parse("market://details?id=com.whatsapp")
                val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                mContext.startActivity(goToMarket)
            }
        }

    }

    /**
     * The lookup throws NameNotFoundException when the package is absent, and that becomes false.
     * The GET_ACTIVITIES flag only affects the returned info, which is ignored.
     */
    private fun checkWhatsAppInstalled(packageName: String): Boolean {
        return try {
            val packageManager: PackageManager = mContext.packageManager
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            false
        }
    }
}
