/*
 * Shows a non-cancelable list of outlets. Picking one passes the OutletModel and its position to
 * the caller's listener and closes the dialog, which is the only place this dialog dismisses
 * itself. No window size is set here, so the CustomDialog style and layout decide its size.
 */
package com.cytevan.dialog

import android.app.Dialog
import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cytevan.R
import com.cytevan.adapter.OutletAddressAdapter
import com.cytevan.listener.ItemClickListener
import com.cytevan.model.OutletModel

class OutletDialog(val mContext: Context, private val outletList: ArrayList<OutletModel>, val clickListener: ItemClickListener) : Dialog(
    mContext, R.style.CustomDialog) {


    init {
        setContentView(R.layout.dialog_outlet)
        setCancelable(false)
        val linearLayoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager
        val adapter = OutletAddressAdapter(mContext, outletList, object : ItemClickListener {
            override fun onItemClick(position: Int, obj: Any?) {
                // Any item that is not an OutletModel fails this cast before the listener is
                // called.
                val location = obj as OutletModel
                clickListener.onItemClick(position, location)
                dismiss()
            }
            }, false)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }


}
