/*
 * Data record whose isChecked is its only mutable field and defaults to false.
 */
package com.cytevan.model

data class SubCategoryModel(

    val iSubCategoryID:String?,
    val vSubCategoryName:String?,
    val vSubCategoryAppGreyImage:String?,
    val vSubCategoryAppBlueImage:String?,
    val Index:Int,
    var isChecked:Boolean=false
)
