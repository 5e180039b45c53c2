package com.cytevan.permission

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.lang.ref.WeakReference

/**
 * Runtime permissions: asks the system through ActivityCompat and, once the activity forwards
 * onRequestPermissionsResult here, tells the callbacks kept for that request code.
 */
object EasyPermissions {

    interface PermissionCallbacks {
        fun onPermissionsGranted(requestCode: Int, perms: List<String>)
        fun onPermissionsDenied(requestCode: Int, perms: List<String>)
        fun onPermissionsPermanentlyDeclined(requestCode: Int, perms: List<String>)
    }

    private class Pending(activity: Activity, val callbacks: PermissionCallbacks) {
        val activity = WeakReference(activity)
    }

    private val pending = HashMap<Int, Pending>()

    fun hasPermissions(context: Context, vararg perms: String): Boolean =
        perms.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    /**
     * context must be an Activity or wrap one. A rationale, when given, is shown first and the
     * system is asked after OK.
     */
    fun requestPermissions(context: Context, callbacks: PermissionCallbacks, rationale: String?, requestCode: Int, vararg perms: String) {
        val activity = findActivity(context) ?: throw IllegalArgumentException("requestPermissions needs an Activity context")
        pending[requestCode] = Pending(activity, callbacks)
        if (rationale == null || perms.none { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }) {
            ActivityCompat.requestPermissions(activity, arrayOf(*perms), requestCode)
        } else {
            AlertDialog.Builder(activity).setMessage(rationale).setCancelable(false)
                .setPositiveButton(android.R.string.ok) { _, _ -> ActivityCompat.requestPermissions(activity, arrayOf(*perms), requestCode) }
                .setNegativeButton(android.R.string.cancel) { _, _ ->
                    pending.remove(requestCode)
                    callbacks.onPermissionsDenied(requestCode, perms.toList())
                }.show()
        }
    }

    /**
     * All granted -> granted. Otherwise, when a refused one may not be asked again (the system no
     * longer shows a rationale for it) -> permanently declined, else denied.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String?>, grantResults: IntArray) {
        val request = pending.remove(requestCode) ?: return
        val perms = permissions.filterNotNull()
        val denied = permissions.indices.filter { grantResults.getOrNull(it) != PackageManager.PERMISSION_GRANTED }.mapNotNull { permissions[it] }
        val activity = request.activity.get()
        when {
            // An empty result means the request was interrupted: nothing was granted.
            perms.isNotEmpty() && denied.isEmpty() -> request.callbacks.onPermissionsGranted(requestCode, perms)
            activity != null && denied.any { !ActivityCompat.shouldShowRequestPermissionRationale(activity, it) } ->
                request.callbacks.onPermissionsPermanentlyDeclined(requestCode, denied)
            else -> request.callbacks.onPermissionsDenied(requestCode, denied.ifEmpty { perms })
        }
    }

    private fun findActivity(context: Context): Activity? {
        var c: Context? = context
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }
}
