// A stand-in for Google Places (com.google.android.libraries.places), which isn't available here: the picker, where the user types the place.
package com.google.android.libraries.places.widget

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import com.google.android.libraries.places.api.model.Place
import java.util.UUID

/**
 * A form built in code with one field per requested part of the place (view tags "name",
 * "address", "lat", "lng") and a "done" button. Done checks what was typed and returns RESULT_OK
 * with the Place; back returns RESULT_CANCELED.
 */
class AutocompleteActivity : Activity() {

    private lateinit var fields: List<Place.Field>
    private val inputs = HashMap<String, EditText>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fields = intent.getStringArrayListExtra(Autocomplete.EXTRA_FIELDS)?.map { Place.Field.valueOf(it) } ?: Place.Field.values().toList()
        val pad = (16 * resources.displayMetrics.density).toInt()
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        val text = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        val number = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
        if (Place.Field.NAME in fields) form.addView(input("name", "Place name", text))
        if (Place.Field.ADDRESS in fields) form.addView(input("address", "Address", text))
        if (Place.Field.LAT_LNG in fields) {
            form.addView(input("lat", "Latitude (-90 to 90)", number))
            form.addView(input("lng", "Longitude (-180 to 180)", number))
        }
        form.addView(Button(this).apply {
            tag = "done"
            setText("Done")
            setOnClickListener { done() }
        })
        setContentView(ScrollView(this).apply { addView(form) })
    }

    private fun input(tag: String, hint: String, type: Int) = EditText(this).apply {
        this.tag = tag
        this.hint = hint
        inputType = type
        inputs[tag] = this
    }

    private fun done() {
        val name = required("name")
        val address = required("address")
        val lat = coordinate("lat", 90.0)
        val lng = coordinate("lng", 180.0)
        if (inputs.values.any { it.error != null }) return
        val id = if (Place.Field.ID in fields) UUID.nameUUIDFromBytes("$name|$address|$lat|$lng".toByteArray()).toString() else null
        setResult(RESULT_OK, Intent().putExtra(Autocomplete.EXTRA_PLACE, Place(id, name, address, lat, lng)))
        finish()
    }

    /** The trimmed text of a shown field; an empty one is marked. Null when the field isn't shown. */
    private fun required(tag: String): String? {
        val input = inputs[tag] ?: return null
        val value = input.text.toString().trim()
        input.error = if (value.isEmpty()) "Required" else null
        return value
    }

    private fun coordinate(tag: String, limit: Double): Double? {
        val input = inputs[tag] ?: return null
        val value = input.text.toString().trim().toDoubleOrNull()?.takeIf { it in -limit..limit }
        input.error = if (value == null) "A number from ${-limit} to $limit" else null
        return value
    }
}
