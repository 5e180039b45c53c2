/*
 * Saves a list of OfferModel objects to one fixed file under the app's internal files directory
 * using Java serialization, and reads the list back. writeData creates the folder if it is
 * missing. readData reads from the same path and returns an empty list when the file is missing,
 * corrupt or unreadable.
 */
package com.cytevan.fileprovider

import android.content.Context

import com.cytevan.model.OfferModel

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.StreamCorruptedException

class SaveData {

    fun writeData(mContext: Context, obj: ArrayList<OfferModel>) {
        val folder = File(mContext.filesDir.absolutePath + File.separator + "serlization")
        if (!folder.exists()) {
            folder.mkdirs()
        }
        try {
            // FileOutputStream truncates any existing file, so each call replaces the whole saved
            // list.
            val outStream = FileOutputStream(folder.toString() + File.separator + "SearchData.srl")
            val objectOutStream = ObjectOutputStream(outStream)
            objectOutStream.writeObject(obj)
            objectOutStream.close()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    fun readData(mContext: Context): ArrayList<OfferModel> {
        var ob: ArrayList<OfferModel>? = null
        val folder = File(mContext.filesDir.absolutePath + File.separator + "serlization")
        try {
            val inputStream = FileInputStream(folder.toString() + File.separator + "SearchData.srl")
            val ois = ObjectInputStream(inputStream)
            // The cast is unchecked: only the outer ArrayList type is checked at runtime, not its
            // elements.
            ob = ois.readObject() as ArrayList<OfferModel>
            ois.close()
        } catch (e: StreamCorruptedException) {
            e.printStackTrace()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        }

        // Any caught failure leaves ob null, so callers get an empty list and never null.
        return ob ?: ArrayList()
    }
}
