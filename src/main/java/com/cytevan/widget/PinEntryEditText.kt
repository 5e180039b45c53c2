/*
 * Watches every text change and calls the listener whenever the text's length equals pinLength,
 * which comes from android:maxLength or defaults to 4.
 */
package com.cytevan.widget

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * An EditText for a PIN or OTP: once android:maxLength characters (4 when the layout sets none)
 * are in, the OnPinEnteredListener gets them.
 */
class PinEntryEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {

    fun interface OnPinEnteredListener {
        fun onPinEntered(str: CharSequence)
    }

    /**
     * getAttributeIntValue gives -1 when the attribute is absent, and takeIf also drops zero, so
     * either case falls back to 4.
     */
    private val pinLength = attrs?.getAttributeIntValue(ANDROID_NS, "maxLength", -1)?.takeIf { it > 0 } ?: DEFAULT_PIN_LENGTH
    private var onPinEnteredListener: OnPinEnteredListener? = null

    init {
        // A LengthFilter is added, after the existing filters, only when android:maxLength is
        // missing; with it, TextView applies its own length filter.
        if (attrs?.getAttributeValue(ANDROID_NS, "maxLength") == null) filters = filters + InputFilter.LengthFilter(pinLength)
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Fires again each time the text returns to full length, for example after
                // deleting and retyping the last digit; before a listener is set, nothing happens.
                if (s != null && s.length == pinLength) onPinEnteredListener?.onPinEntered(s.toString())
            }
        })
    }

    fun setOnPinEnteredListener(l: OnPinEnteredListener) {
        onPinEnteredListener = l
    }

    private companion object {
        const val ANDROID_NS = "http://schemas.android.com/apk/res/android"
        const val DEFAULT_PIN_LENGTH = 4
    }
}
