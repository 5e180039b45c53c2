/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which the Robolectric host lacks
 * (there a contacts query answers null). A run installs it with Robolectric.setupContentProvider(ContactsStandIn::class.java,
 * ContactsContract.AUTHORITY). It keeps the contacts saved through insert (DISPLAY_NAME and NUMBER, as the contacts app
 * saves them) and answers a PhoneLookup query with the saved contacts whose number matches the looked-up one.
 */
package com.cytevan.host

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.PhoneLookup
import android.telephony.PhoneNumberUtils

class ContactsStandIn : ContentProvider() {
    private val contacts = ArrayList<Pair<String, String>>()   // name, number

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val number = values?.getAsString(PhoneLookup.NUMBER) ?: return null
        contacts.add((values.getAsString(PhoneLookup.DISPLAY_NAME) ?: "") to number)
        return Uri.withAppendedPath(uri, contacts.size.toString())
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val columns = projection ?: arrayOf(PhoneLookup._ID, PhoneLookup.NUMBER, PhoneLookup.DISPLAY_NAME)
        val cursor = MatrixCursor(columns)
        if (uri.pathSegments.firstOrNull() != PhoneLookup.CONTENT_FILTER_URI.lastPathSegment) return cursor
        val wanted = uri.lastPathSegment ?: return cursor
        contacts.forEachIndexed { i, (name, number) ->
            if (PhoneNumberUtils.compare(number, wanted))
                cursor.addRow(columns.map { c -> when (c) { PhoneLookup.NUMBER -> number; PhoneLookup.DISPLAY_NAME -> name; else -> i + 1 } })
        }
        return cursor
    }

    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
