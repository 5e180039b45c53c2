/*
 * Loads the bundled countrylist raw resource as UTF-8 text and turns its "countryCodes" array into
 * a list of CountryModel, with loading feeding parsing. An IOException while reading and a
 * JSONException while parsing are caught and printed rather than thrown.
 */
package com.cytevan.utils

import android.content.Context

import com.cytevan.R
import com.cytevan.model.CountryModel

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.Reader

import kotlin.text.Charsets

import org.json.JSONException
import org.json.JSONObject

class ReadCountryFromJson {
    private var cachedInstance: ReadCountryFromJson? = null
    /**
     * The first call on an object creates and stores a new instance, and later calls on that same
     * object return it.
     */
    fun getInstance(): ReadCountryFromJson {
        if (cachedInstance == null) {
            cachedInstance = ReadCountryFromJson()
        }
        return cachedInstance!!
    }


    private fun loadJSONFromAsset(mContext: Context): String? {
        var json: String
        try {
            val `is` = mContext.resources.openRawResource(R.raw.countrylist)
            var reader: Reader = InputStreamReader(`is`, Charsets.UTF_8)
            // An InputStreamReader is never a BufferedReader, so this always wraps it before
            // readText drains the whole stream.
            reader = if (reader is BufferedReader) reader else BufferedReader(reader, DEFAULT_BUFFER_SIZE)
            json = reader.readText()
        } catch (ex: IOException) {
            ex.printStackTrace()
            return null
        }

        return json
    }

    fun parseJson(mContext: Context): ArrayList<CountryModel> {
        val countryList = ArrayList<CountryModel>()
        try {
            // A JSONException at any entry is caught below, so the list keeps the entries parsed
            // before it: if the third entry lacks "dialling_code", two are returned.
            val obj = JSONObject(loadJSONFromAsset(mContext))
            val arr = obj.getJSONArray("countryCodes")
            if (arr.length() > 0) {
                for (i in 0 until arr.length()) {
                    val countryObject = arr.getJSONObject(i)
                    countryList.add(
                        CountryModel(
                            countryObject.getString("country_code"),
                            countryObject.getString("country_name"),
                            countryObject.getString("dialling_code"),
                            0,
                            false
                        )
                    )
                }

            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return countryList
    }
}
