/*
 * Lists past redemptions, one row per OfferModel, showing the offer title, deal title, transaction
 * ID, bill total with a currency tag and the discount amount. RedemptionHolder.onBind fills each
 * row and reads the current country code from Prefs to pick the currency label. The list must not
 * be null, and the adapter shows exactly its size.
 */
package com.cytevan.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.cytevan.R
import com.cytevan.model.OfferModel
import com.cytevan.prefs.Prefs

class RedemptionHistoryAdapter(
    val mContext: Context, private val redemptionList: ArrayList<OfferModel>
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val view = LayoutInflater.from(mContext)
            .inflate(R.layout.raw_redemption_history, parent, false)
        return RedemptionHolder(view)
    }

    override fun getItemCount(): Int {
        return redemptionList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holderItem = holder as RedemptionHolder
        val offer = redemptionList.get(position)

        // The !! throws if the list holds a null entry, and nothing here catches it.
        holderItem.onBind(offer!!)
    }

    inner class RedemptionHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        @SuppressLint("SetTextI18n")
        fun onBind(model: OfferModel) {
            itemView.findViewById<AppCompatTextView>(R.id.tvTitle).text = model.tOffer
            itemView.findViewById<AppCompatTextView>(R.id.tvOffer).text = model.vDealTitle
            itemView.findViewById<AppCompatTextView>(R.id.tvTransactionId).text =
                "Transaction ID ${model.iTransactionID}"

            // The country code only picks the currency label: 10 gives AED, 12 OMR, 31 BHD, 113
            // INR, and any other value falls back to AED. The amount string is shown unchanged, so
            // code 31 with vTotalAmount 4.500 reads "Total bill Amount (BHD) 4.500".
            if (Prefs(mContext).currentCountryCode == 10) {
                itemView.findViewById<AppCompatTextView>(R.id.tvBill).text =
                    "Total bill Amount (AED) ${model.vTotalAmount}"
            } else if (Prefs(mContext).currentCountryCode == 12) {
                itemView.findViewById<AppCompatTextView>(R.id.tvBill).text =
                    "Total bill Amount (OMR) ${model.vTotalAmount}"
            } else if (Prefs(mContext).currentCountryCode == 31) {
                itemView.findViewById<AppCompatTextView>(R.id.tvBill).text =
                    "Total bill Amount (BHD) ${model.vTotalAmount}"
            }else if (Prefs(mContext).currentCountryCode == 113) {
                itemView.findViewById<AppCompatTextView>(R.id.tvBill).text =
                    "Total bill Amount (INR) ${model.vTotalAmount}"
            } else {
                itemView.findViewById<AppCompatTextView>(R.id.tvBill).text =
                    "Total bill Amount (AED) ${model.vTotalAmount}"
            }
            // The discount amount is shown raw, with no label or currency added.
            itemView.findViewById<AppCompatTextView>(R.id.tvSaving).text =
                model.vDiscountAmount
        }
    }
}
