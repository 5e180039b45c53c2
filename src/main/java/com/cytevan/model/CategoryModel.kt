/*
 * Immutable category record with a nullable id and non-null name and image strings.
 */
package com.cytevan.model

data class CategoryModel(
    val iCategoryID: String?,
    val vCategoryName: String,
    val vCategoryAppImage: String
)
