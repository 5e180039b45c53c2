/*
 * Lists outlets as single address rows and reports a tapped row to an ItemClickListener.
 * isFromWallet picks between two row layouts, and both must contain tvOutletAddress. Each row
 * shows the outlet's title, address and area on separate lines and is marked selected when the
 * model's isChecked is set.
 */
package com.cytevan.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cytevan.R
import com.cytevan.listener.ItemClickListener
import com.cytevan.model.OutletModel
import kotlinx.android.synthetic.main.raw_outlet_address.view.*
import java.util.ArrayList

class OutletAddressAdapter(
    val mContext: Context, private val outletList: ArrayList<OutletModel>,
    val clickListener: ItemClickListener, private val isFromWallet: Boolean
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // isFromWallet uses raw_outlet_address, and otherwise raw_outlet_dialog is used.
        val itemView = if (isFromWallet)
            LayoutInflater.from(parent.context).inflate(R.layout.raw_outlet_address, parent, false)
        else
            LayoutInflater.from(parent.context).inflate(R.layout.raw_outlet_dialog, parent, false)
        return OutletAddressHolder(itemView)
    }

    override fun getItemCount(): Int {
        return outletList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as OutletAddressHolder).onBind(outletList[position],clickListener)
    }


    class OutletAddressHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {


        @SuppressLint("SetTextI18n")
        fun onBind(model: OutletModel, clickListener: ItemClickListener) {
            // The selected state reflects model.isChecked, so after changing it the caller must
            // rebind the row for the change to show.
            itemView.tvOutletAddress.isSelected = model.isChecked
            itemView.tvOutletAddress.text =
                "${model.vOutletTitle}\n${model.vOutletAddress}\n${model.vAreaName}"
            itemView.setOnClickListener(object : View.OnClickListener{
                override fun onClick(p0: View?) {
                    // Passes the row's current layoutPosition together with its model.
                    clickListener.onItemClick(layoutPosition,model)
                }
            })

        }

    }


}
