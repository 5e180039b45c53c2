/*
 * Exposes app settings and session values as typed properties backed by one private
 * SharedPreferences file. Every getter reads the file afresh, and every setter writes one key
 * through the androidx edit block, which applies the change rather than committing it
 * synchronously by default. No value is held in the object, so any Prefs built on a context sees
 * what another one wrote. Latitude and longitude are the only coupled values: their defaults
 * depend on countryCode, which they read through a separate Prefs built on App.instance rather
 * than on this one's context.
 */
package com.cytevan.prefs

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

import com.cytevan.app.App

/**
 * The context is mutable, and reassigning it changes which Context opens the preferences file on
 * the next property access, while the file name stays fixed.
 */
class Prefs(var context: Context) {
    private fun getPrefs(): SharedPreferences {
        return context.getSharedPreferences(APPSETTINGS, Context.MODE_PRIVATE)
    }
    /**
     * These strings are the stored key names, so renaming one leaves data saved under the old name
     * unread and its getter falls back to the default.
     */
    companion object {
        private val APPSETTINGS = "AppSetting"
        private val X_API_KEY = "apikey"
        private val USER_ID = "userId"
        private val ACCESSTOKEN = "accesstoken"
        private val DEVICE_TOKEN = "devicetoken"
        private val IS_LOGIN = "isLogin"
        private val LATITUDE = "latitude"
        private val LONGITUDE = "longitude"
        private val COUNTRY_CODE = "country_code"
        private val CURRENT_COUNTRY_CODE = "current_country_code"
        private val EMAIL = "email"
        private val MOBILE_NUMBER = "mobile_number"
        private val RECENT_SEARCH = "recent_search"
        private val RECENT_SEARCH_IMAGE = "recent_search_image"
        private val MEMBERSHIP_NUM = "membership_num"
        private val USER_NAME = "user_name"
        private val SHOW_POP_UP = "show_pop_up"
        private val UNIQUE_ID = "unique_id"
        private val IS_NIGHT_MODE = "night_mode"
        private val PROMO_CODE = "promocode"
    }
    /**
     * The !! cannot fail through this class, since the setter takes a non-null String and a
     * missing key yields the default.
     */
    var apiKey: String
        get() = getPrefs().getString(
            X_API_KEY,
            "YOUR_API_KEY"
        )!!
        set(newValue) = getPrefs().edit { putString(X_API_KEY, newValue) }

    /**
     * For the nullable properties, setting null removes the key in SharedPreferences, so the next
     * read returns the empty-string default rather than null.
     */
    var showPopUp: String?
        get() = getPrefs().getString(
            SHOW_POP_UP,
            ""
        )
        set(newValue) = getPrefs().edit { putString(SHOW_POP_UP, newValue) }

    /**
     * userId, membershipNum and accessToken read as an empty string until they are first written.
     */
    var userId: String
        get() = getPrefs().getString(
            USER_ID,
            ""
        )!!
        set(newValue) = getPrefs().edit { putString(USER_ID, newValue) }

    var membershipNum: String
        get() = getPrefs().getString(
            MEMBERSHIP_NUM,
            ""
        )!!
        set(newValue) = getPrefs().edit { putString(MEMBERSHIP_NUM, newValue) }

    var accessToken: String
        get() = getPrefs().getString(
            ACCESSTOKEN,
            ""
        )!!
        set(newValue) = getPrefs().edit { putString(ACCESSTOKEN, newValue) }

    var deviceToken: String?
        get() = getPrefs().getString(
            DEVICE_TOKEN,
            ""
        )
        set(newValue) = getPrefs().edit { putString(DEVICE_TOKEN, newValue) }

    var uniqueId: String?
        get() = getPrefs().getString(
            UNIQUE_ID,
            ""
        )
        set(newValue) = getPrefs().edit { putString(UNIQUE_ID, newValue) }

    var isLogin: Boolean
        get() = getPrefs().getBoolean(
            IS_LOGIN,
            false
        )
        set(newValue) = getPrefs().edit { putBoolean(IS_LOGIN, newValue) }

    /**
     * Unlike isLogin, this flag defaults to true when it has never been written.
     */
    var isNightMode: Boolean
        get() = getPrefs().getBoolean(
            IS_NIGHT_MODE,
            true
        )
        set(newValue) = getPrefs().edit { putBoolean(IS_NIGHT_MODE, newValue) }

    /**
     * A saved latitude always wins; countryCode only chooses the default used before one is saved.
     * Codes 10, 12, 113 and 31 each have their own default, and any other code falls back to the
     * same value as 10. Reading this needs App.instance to be set, or it throws.
     */
    var latitude: String
        get() = if (Prefs(App.instance).countryCode == 10)
            /**
             * Each condition builds a new Prefs and rereads country_code, so one latitude read may
             * query it up to four times, and all branches read the same LATITUDE key.
             */
            getPrefs().getString(
                LATITUDE,
                "25.2048"
            )!!
        else if (Prefs(App.instance).countryCode == 12)
            getPrefs().getString(
                LATITUDE,
                "21.4735"
            )!!
        else if (Prefs(App.instance).countryCode == 113)
            getPrefs().getString(
                LATITUDE,
                "12.9716"
            )!!
        else if (Prefs(App.instance).countryCode == 31)
            getPrefs().getString(
                LATITUDE,
                "26.2285"
            )!!
        else
            getPrefs().getString(
                LATITUDE,
                "25.2048"
            )!!
        set(newValue) = getPrefs().edit { putString(LATITUDE, newValue) }

    /**
     * Follows the same branching as latitude with its own defaults: with nothing saved, code 113
     * yields "77.5946", and an unlisted code such as 5 yields "55.2708", the same as 10. A default
     * added or changed here needs the matching latitude branch, or the pair no longer agrees.
     */
    var longitude: String
        get() = if (Prefs(App.instance).countryCode == 10)
            getPrefs().getString(
                LONGITUDE,
                "55.2708"
            )!!
        else if (Prefs(App.instance).countryCode == 12)
            getPrefs().getString(
                LONGITUDE,
                "55.9754"
            )!!
        else if (Prefs(App.instance).countryCode == 113)
            getPrefs().getString(
                LONGITUDE,
                "77.5946"
            )!!
        else if (Prefs(App.instance).countryCode == 31)
            getPrefs().getString(
                LONGITUDE,
                "50.5860"
            )!!
        else
            getPrefs().getString(
                LONGITUDE,
                "55.2708"
            )!!
        set(newValue) = getPrefs().edit { putString(LONGITUDE, newValue) }

    /**
     * Its default of 10 selects the first branch of latitude and longitude, and writing it changes
     * their results only while no coordinate has been saved.
     */
    var countryCode: Int
        get() = getPrefs().getInt(
            COUNTRY_CODE,
            10
        )
        set(newValue) = getPrefs().edit { putInt(COUNTRY_CODE, newValue) }

    /**
     * Kept under its own key and read by neither latitude nor longitude, so setting it leaves
     * their defaults unchanged.
     */
    var currentCountryCode: Int
        get() = getPrefs().getInt(
            CURRENT_COUNTRY_CODE,
            10
        )
        set(newValue) = getPrefs().edit { putInt(CURRENT_COUNTRY_CODE, newValue) }

    var email: String?
        get() = getPrefs().getString(
            EMAIL,
            ""
        )
        set(newValue) = getPrefs().edit { putString(EMAIL, newValue) }

    var mobileNumber: String?
        get() = getPrefs().getString(
            MOBILE_NUMBER,
            ""
        )
        set(newValue) = getPrefs().edit { putString(MOBILE_NUMBER, newValue) }

    /**
     * recentSearch and recentSearchImage are separate keys written by separate setters, and
     * nothing here keeps them in step.
     */
    var recentSearch: String?
        get() = getPrefs().getString(
            RECENT_SEARCH,
            ""
        )
        set(newValue) = getPrefs().edit { putString(RECENT_SEARCH, newValue) }

    var recentSearchImage: String?
        get() = getPrefs().getString(
            RECENT_SEARCH_IMAGE,
            ""
        )
        set(newValue) = getPrefs().edit { putString(RECENT_SEARCH_IMAGE, newValue) }

    var userName: String?
        get() = getPrefs().getString(
            USER_NAME,
            ""
        )
        set(newValue) = getPrefs().edit { putString(USER_NAME, newValue) }

    var promoCode: String?
        get() = getPrefs().getString(
            PROMO_CODE,
            ""
        )
        set(newValue) = getPrefs().edit { putString(PROMO_CODE, newValue) }
}
