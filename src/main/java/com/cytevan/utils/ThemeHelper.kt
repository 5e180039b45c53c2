package com.cytevan.utils

import androidx.appcompat.app.AppCompatDelegate

object ThemeHelper {
    /**
     * "dark" and "light" force night mode on or off; anything else follows the system.
     */
    fun applyTheme(themePref: String) {
        AppCompatDelegate.setDefaultNightMode(
            when (themePref) {
                "dark" -> AppCompatDelegate.MODE_NIGHT_YES
                "light" -> AppCompatDelegate.MODE_NIGHT_NO
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
        )
    }
}
