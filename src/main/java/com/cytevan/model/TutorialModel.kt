/*
 * Tutorial entry that Android can pass between components as a Parcelable: writeToParcel writes
 * image, title and shortDesc in that order, and the parcel constructor reads them back in that
 * same order.
 */
package com.cytevan.model

import android.os.Parcel
import android.os.Parcelable

class TutorialModel() : Parcelable {

        var image:Int=0
        var title:String=""
        var shortDesc:String=""

    /**
     * Reads must match the write order; the non-null assertions throw if a string reads back as
     * null.
     */
    constructor(parcel: Parcel) : this() {
        image = parcel.readInt()
        title = parcel.readString()!!
        shortDesc = parcel.readString()!!
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(image)
        parcel.writeString(title)
        parcel.writeString(shortDesc)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TutorialModel> {
        override fun createFromParcel(parcel: Parcel): TutorialModel {
            return TutorialModel(parcel)
        }

        override fun newArray(size: Int): Array<TutorialModel?> {
            return arrayOfNulls(size)
        }
    }
}
