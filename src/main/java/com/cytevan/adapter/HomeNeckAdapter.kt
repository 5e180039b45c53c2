/*
 * Renders a list of banner images, one per NeckModel, and reports taps to the ItemClickListener
 * given by the caller. Each row loads nBannerImage with Picasso. The progress spinner is hidden
 * when loading ends, and the horizontal placeholder is shown when loading fails or the URL is
 * empty.
 */
package com.cytevan.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.cytevan.R
import com.cytevan.listener.ItemClickListener
import com.cytevan.model.NeckModel
import java.util.ArrayList

/**
 * Rows map one to one onto neckList, so an empty list shows no rows.
 */
class HomeNeckAdapter(
    val mContext: Context,
    private val neckList: ArrayList<NeckModel>,
    val clickListener: ItemClickListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.raw_home_neck, parent, false)
        return HomeNeckHolder(itemView)
    }

    override fun getItemCount(): Int {
        return neckList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as HomeNeckHolder).onBind(neckList[position], clickListener)
    }

    inner class HomeNeckHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * clickListener is the adapter's own listener, passed in by onBindViewHolder.
         */
        fun onBind(model: NeckModel, clickListener: ItemClickListener) {
            // isNotEmpty() only tests for an empty string. A non-empty URL goes to Picasso;
            // otherwise the placeholder is set and the spinner hidden without any load.
            if (model.nBannerImage.isNotEmpty()) {
                Picasso.get().load(model.nBannerImage)
                    .into(itemView.findViewById<ImageView>(R.id.imageNeck), object :
                        Callback {
                        override fun onSuccess() {
                            itemView.findViewById<ProgressBar>(R.id.progressImage).visibility =
                                View.GONE
                        }

                        override fun onError(e: Exception) {
                            itemView.findViewById<ProgressBar>(R.id.progressImage).visibility =
                                View.GONE
                            itemView.findViewById<ImageView>(R.id.imageNeck).setImageResource(R.drawable.ic_placeholder_h)
                        }
                    })
            }
            else {
                itemView.findViewById<ImageView>(R.id.imageNeck)
                    .setImageResource(R.drawable.ic_placeholder_h)
                itemView.findViewById<ProgressBar>(R.id.progressImage).visibility = View.GONE
            }

            // The position is read at tap time, so the callback gets the row's current
            // layoutPosition together with the model bound to it.
            itemView.setOnClickListener {
                clickListener.onItemClick(layoutPosition, model)
            }
        }
    }
}
