/*
 * Immutable record pairing a nullable month label with a float saving amount.
 */
package com.cytevan.model

data class SavingModel(
    val Month: String?,
    val saving: Float
)
