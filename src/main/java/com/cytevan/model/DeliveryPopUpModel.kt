/*
 * Holds two popup message strings; being Serializable lets it be stored in a Bundle or Intent
 * extra.
 */
package com.cytevan.model

import java.io.Serializable

data class DeliveryPopUpModel(
    val dPopupMessage1: String,
    val dPopupMessage2: String
): Serializable
