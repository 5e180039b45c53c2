/*
 * Base activity that screens extend for shared helpers: toolbar setup, progress and alert dialogs,
 * toasts, email and network checks, runtime permissions, GPS state and a WhatsApp support flow.
 * The toolbar helpers rely on setToolbar having run first, because they use the late-initialised
 * toolbar and the support action bar. Location results reach the single LocationEnableListener
 * registered through locationEnableListener, both directly from checkGps and later from
 * onActivityResult under request code 199 after enableLoc. The support flow runs
 * checkContactAddedOrNot, then checkPermission, then contactExists, and then either helpOnWhatsApp
 * or the insert-contact screen, whose result under code 100 calls helpOnWhatsApp again.
 */
package com.cytevan

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.telephony.PhoneNumberUtils
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar

import com.fenixcash.listener.AlertDialogListener
import com.footyaddicts.listeners.RuntimePermissionStatus
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.cytevan.animation.AnimatorClass
import com.cytevan.dialog.ErrorDialog
import com.cytevan.dialog.PermissionDialog
import com.cytevan.dialog.ProgressDialog
import com.cytevan.listener.ItemClickListener
import com.cytevan.listener.LocationEnableListener
import com.cytevan.permission.EasyPermissions
import com.cytevan.prefs.Prefs

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Matcher
import java.util.regex.Pattern

abstract class BaseActivity : AppCompatActivity() {
    /**
     * Holds only the most recent dialog from showProgress, so hideProgress can dismiss only that
     * one.
     */
    private var progressDialog: ProgressDialog? = null
    lateinit var toolbar: Toolbar
    lateinit var tvTitle: AppCompatTextView
    lateinit var contactDialog: PermissionDialog
    /**
     * The only receiver for checkGps and for the location-settings results handled in
     * onActivityResult; while it is null, those results are dropped.
     */
    private var listener: LocationEnableListener? = null

    /**
     * Must run before setNavigationHomeAsUp, setToolbarTitle and setTitleWithColor, which read the
     * lateinit toolbar and the support action bar.
     */
    fun setToolbar() {
        try {
            toolbar = findViewById<View>(R.id.toolbar) as Toolbar
            setSupportActionBar(toolbar)
            supportActionBar!!.setDisplayShowTitleEnabled(false)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    /**
     * A system night-mode change is mirrored into Prefs; only the "yes" branch writes a new value.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_YES -> Prefs(this).isNightMode = true
            Configuration.UI_MODE_NIGHT_NO -> {
                if (!Prefs(this).isNightMode) {
                    Prefs(this).isNightMode = false
                }
            }
        }
    }

    /**
     * The transition is applied after startActivity so that it affects the activity that was just
     * launched.
     */
    fun startActivityWithAnim(intent: Intent, isFromTop: Boolean) {
        startActivity(intent)
        if (isFromTop) {
            AnimatorClass().appearTopAnimation(this)
        } else {
            AnimatorClass().appearLeftAnimation(this)
        }
    }

    fun showLogo(visibility: Int) {
        val ivLogo: AppCompatImageView = findViewById(R.id.ivTraveller)
        ivLogo.visibility = visibility
    }

    fun showSearchBar(visibility: Int) {
        val edSearch: AppCompatEditText = findViewById(R.id.edSearch)
        edSearch.visibility = visibility
    }

    /**
     * An icon of 0 means "use the default back arrow"; any other value is used as a drawable
     * resource. Tapping navigation runs onBackPressed, so the exit animation defined below
     * applies.
     */
    fun setNavigationHomeAsUp(icon: Int) {
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        if (icon == 0) {
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_arrow_back)
        } else {
            supportActionBar!!.setHomeAsUpIndicator(icon)
        }
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })
    }

    fun setToolbarTitle(title: String) {
        toolbar.title = title
    }

    fun setTitleWithColor(title: String, color: Int) {
        toolbar.title = title
        toolbar.setTitleTextColor(color)
    }

    /**
     * Multiplies by the screen density factor; for example, 16 dp at density 2.0 gives 32.0 px.
     */
    fun dpToPixels(dp: Int, context: Context): Float {
        return dp * context.resources.displayMetrics.density
    }

    /**
     * Each call creates a new dialog and replaces the stored reference, so any dialog shown
     * earlier can no longer be dismissed through hideProgress.
     */
    fun showProgress(mContext: Context) {
        try {
            progressDialog = ProgressDialog(mContext)
            progressDialog!!.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun hideProgress() {
        if (null != progressDialog) progressDialog!!.dismiss()
    }

    fun showToast(mContext: Context, message: String) {
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show()
    }

    fun isValidEmail(email: String): Boolean {
        val expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$"
        val pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE)
        val matcher: Matcher = pattern.matcher(email)
        return matcher.matches()
    }

    /**
     * Returns true only when the active network is CONNECTED; otherwise it shows the
     * check-internet toast first. If an exception is caught, it returns false with no toast.
     */
    fun isNetworkAvailable(context: Context): Boolean {
        try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetworkInfo
            if (activeNetwork != null && activeNetwork.state == NetworkInfo.State.CONNECTED) return true
            val msg = getString(R.string.check_internet)
            showToast(context, msg)
            return false
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * If every permission in param is already held, permissionAccept runs immediately; otherwise
     * EasyPermissions asks with request code 100 and maps granted, denied and permanently declined
     * to the three RuntimePermissionStatus callbacks.
     */
    fun checkPermission(mContext: Context, runTimePermission: RuntimePermissionStatus, vararg param: String) {
        if (EasyPermissions.hasPermissions(mContext, *param)) {
            runTimePermission.permissionAccept()
        } else {
            EasyPermissions.requestPermissions(mContext, object : EasyPermissions.PermissionCallbacks {
                override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
                    runTimePermission.permissionAccept()
                }

                override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
                    runTimePermission.permissionDenied()
                }

                override fun onPermissionsPermanentlyDeclined(requestCode: Int, perms: List<String>) {
                    runTimePermission.permissionDecline()
                }
            }, null, 100, *param)
        }
    }

    /**
     * Without this forwarding, the callbacks registered in checkPermission would never fire.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Outcomes: GPS enabled with GPS hardware gives (true, false); no GPS hardware at all gives
     * (true, false); hardware present but GPS off gives (false, false). Each case reaches the
     * listener only when one is registered.
     */
    fun checkGps() {
        val manager = this.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        if (manager!!.isProviderEnabled(LocationManager.GPS_PROVIDER) && hasGPSDevice(this)) {
            if (listener != null) listener!!.enableLocation(true, false)
        }
        if (!hasGPSDevice(this)) {
            if (listener != null) listener!!.enableLocation(true, false)
        }
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && hasGPSDevice(this)) {
            if (listener != null) listener!!.enableLocation(false, false)
        }
    }

    private fun hasGPSDevice(context: Context): Boolean {
        val mgr = context.getSystemService(LOCATION_SERVICE) as LocationManager
        // A null provider list is treated as having no GPS hardware.
        val providers = mgr.allProviders ?: return false
        return providers.contains(LocationManager.GPS_PROVIDER)
    }

    fun locationEnableListener(listener: LocationEnableListener) {
        this.listener = listener
    }

    /**
     * Asks Play Services whether the settings fit a high-accuracy request. If RESOLUTION_REQUIRED
     * comes back, the system dialog is shown, and its answer returns to onActivityResult under
     * code 199; success and every other status code produce no callback here.
     */
    fun enableLoc() {
        var googleApiClient: GoogleApiClient? = null
        if (googleApiClient == null) {
            googleApiClient = GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(object : GoogleApiClient.ConnectionCallbacks {
                        override fun onConnected(bundle: Bundle?) {
                            Log.e("onConnected", "onConnected")
                        }

                        override fun onConnectionSuspended(i: Int) {
                            Log.e("onConnectionSuspended", "onConnectionSuspended")
                            googleApiClient?.connect()
                        }

                    })
                    .addOnConnectionFailedListener { }.build()
            googleApiClient.connect()
            val locationRequest: LocationRequest = LocationRequest.create()
            locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            // Preferred interval is 30000 ms and fastest interval is 5000 ms; these values only
            // shape the settings check.
            locationRequest.interval = (30 * 1000).toLong()
            locationRequest.fastestInterval = (5 * 1000).toLong()
            val builder = LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest)
            // setAlwaysShow keeps the resolution dialog from offering a "never" option, so the
            // prompt can appear again on later calls.
            builder.setAlwaysShow(true)
            val result = LocationServices.getSettingsClient(this).checkLocationSettings(builder.build())
            result.addOnCompleteListener { task ->
                try {
                    task.getResult(ApiException::class.java)
                } catch (ex: ApiException) {
                    when (ex.statusCode) {
                        LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> try {
                            val resolvableApiException = ex as ResolvableApiException
                            // Request code 199 must match the check in onActivityResult, or the
                            // user's answer is never passed to the listener.
                            resolvableApiException.startResolutionForResult(this@BaseActivity, 199)
                        } catch (e: IntentSender.SendIntentException) {
                            //Ignore the error.
                        }
                    }
                }
            }

        }
    }

    /**
     * The dialog is shown first; only its button click starts the contacts permission request. A
     * denied or declined permission ends the flow silently, because both callbacks are empty.
     */
    fun checkContactAddedOrNot(mContext: Context, message: String) {
        contactDialog = PermissionDialog(mContext, "Now Connecting", "We are now connecting you with our WhatsApp support number. Please add the following number in your contact list: +971500000000", object : View.OnClickListener {
            override fun onClick(view: View) {
                contactDialog.dismiss()
                checkPermission(mContext, object : RuntimePermissionStatus {
                    override fun permissionAccept() {
                        // When the number is already saved, the chat opens with the caller's
                        // message. Otherwise the insert screen opens, and after a successful save
                        // onActivityResult sends a fixed greeting instead of this message.
                        if (contactExists(this@BaseActivity, "+971500000000")) {
                            helpOnWhatsApp(message)
                        } else {
                            val intent = Intent(ContactsContract.Intents.Insert.ACTION)
                            intent.type = ContactsContract.RawContacts.CONTENT_TYPE
                            intent.putExtra(ContactsContract.Intents.Insert.NAME, "TravellerPass").putExtra(ContactsContract.Intents.Insert.PHONE, "+971500000000")
                            // Build.VERSION.SDK is the API level as a string, so it is parsed
                            // before the comparison; the extra asks the contacts app to return
                            // once saving is done.
                            if (Integer.valueOf(Build.VERSION.SDK) > Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                                intent.putExtra("finishActivityOnSaveCompleted", true)

                            // Code 100 is handled in onActivityResult. It is separate from
                            // checkPermission's code 100, which arrives through
                            // onRequestPermissionsResult.
                            startActivityForResult(intent, 100)
                        }
                    }

                    override fun permissionDenied() {

                    }

                    override fun permissionDecline() {

                    }
                }, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
            }
        })
        contactDialog.show()
    }

    /**
     * A null number returns false without querying. Otherwise the result is true when the phone
     * lookup returns at least one row, and the cursor is closed in every path.
     */
    internal fun contactExists(_activity: Activity, number: String?): Boolean {
        if (number != null) {
            val lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
            val mPhoneNumberProjection = arrayOf(ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME)
            val cur = _activity.contentResolver.query(lookupUri, mPhoneNumberProjection, null, null, null)
            try {
                if (cur!!.moveToFirst()) {
                    return true
                }
            } finally {
                cur?.close()
            }
        }
        return false
    }

    /**
     * Examples in the fixed zone: Thursday at 21:30 proceeds to WhatsApp, Thursday at 22:00 shows
     * the notice, and Friday at 14:00 shows the notice.
     */
    fun helpOnWhatsApp(message: String) {
        val instance = Calendar.getInstance()

        instance.timeZone = TimeZone.getTimeZone("Asia/Dubai")

        // Outside the support hours (10:00–21:59, Saturday to Thursday) in the fixed time zone set
        // above, a notice is shown instead of opening the chat. Within them the app or store
        // branches follow.
        val hour = instance[Calendar.HOUR_OF_DAY]
        if (hour >= 22 || hour < 10 || instance[Calendar.DAY_OF_WEEK] == Calendar.FRIDAY) {
            ErrorDialog(this, "Our support team may not be operation during this time of day and there could be a delayed response. Leave us a message on WhatsApp +971500000000 and our team will get back to you as soon as they can. \n\nOur support hours are from \n10 AM - 10 PM Sat-Thu.", true).show()
        } else if (checkWhatsAppInstalled("com.whatsapp")) {
            val sendIntent = Intent(Intent.ACTION_SEND)
            // The jid extra takes the digits without a leading plus and with the messaging
            // service's domain appended; setPackage sends the intent straight to that app.
            sendIntent.putExtra("jid", PhoneNumberUtils.stripSeparators("971500000000") + "@s.whatsapp.net") //phone number without "+" prefix
            sendIntent.type = "text/plain"
            sendIntent.putExtra(Intent.EXTRA_TEXT, message)
            sendIntent.setPackage("com.whatsapp")
            startActivity(sendIntent)
        } else {
            // When WhatsApp is not installed, this opens its store listing through the market
            // scheme.
            val uri = Uri.parse("market://details?id=com.whatsapp");
            val goToMarket = Intent(Intent.ACTION_VIEW, uri);
            startActivity(goToMarket)
        }
    }

    /**
     * Installation is judged by whether getPackageInfo finds the package; a lookup failure returns
     * false.
     */
    private fun checkWhatsAppInstalled(packageName: String): Boolean {
        return try {
            this.packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            false
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * When no view has focus, the token passed is null.
     */
    fun hideKeyboard() {
        try {
            val imm = this.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(this.currentFocus?.windowToken, 0)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Code 199 comes from enableLoc. RESULT_OK reports location as enabled, and any other
        // result reports (false, true), where the second flag marks that the user declined the
        // prompt.
        if (requestCode == 199) {
            if (resultCode == RESULT_OK) {
                // All required changes were successfully made
                if (listener != null) listener!!.enableLocation(true, false)
            } else {
                // The user was asked to change settings, but chose not to
                if (listener != null) listener!!.enableLocation(false, true)
            }
        } else if (requestCode == 100) {
            // Only a successful save from the insert-contact screen continues to the chat, using a
            // fixed greeting.
            if (resultCode == RESULT_OK)
                helpOnWhatsApp("Hi, I need help with the TravellerPass app.")
        }
    }


    /**
     * Because the dialog is not cancelable, it can be closed only with its two buttons. The
     * listener gets true for the positive button and false for the negative one.
     */
    fun alertDialog(title: String, message: String, listener: AlertDialogListener, positiveText: String, negativeText: String) {
        val builder = AlertDialog.Builder(this, R.style.AlertDialogStyle)
        builder.setTitle(title)
        builder.setMessage(message).setCancelable(false).setPositiveButton(positiveText) { dialog, id ->
            listener.alertDialog(true)
            dialog.dismiss()
        }.setNegativeButton(negativeText) { dialog, id ->
            listener.alertDialog(false)
            dialog.dismiss();
        }
        val alert = builder.create()
        alert.show()
    }

    /**
     * The calendar starts 18 years before now and also serves as the maximum date, so only dates
     * on or before that day can be chosen. The listener receives position 0 and the date as
     * yyyy-MM-dd.
     */
    fun showDatePickerDialog(listener: ItemClickListener) {
        val datenow = Date()
        val c = Calendar.getInstance(Locale.getDefault())
        c.add(Calendar.YEAR, -18)
        val dateFormat = SimpleDateFormat("yyyy-MM-dd")

        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)
        val mDialog = DatePickerDialog(this, R.style.datepicker, DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
            c[year, month] = dayOfMonth
            // The calendar has just been set to the picked day, so the formatted string is the
            // user's selection.
            listener.onItemClick(0, dateFormat.format(c.time))
        }, year, month, day)
        // This uses the timestamp from before any selection, which is the date 18 years back.
        mDialog.datePicker.maxDate = c.timeInMillis
        mDialog.show()
    }

    /**
     * The exit animation runs after super so that it applies to this activity as it finishes.
     */
    open override fun onBackPressed() {
        super.onBackPressed()
        AnimatorClass().disappearLeftAnimation(this)
    }
}
