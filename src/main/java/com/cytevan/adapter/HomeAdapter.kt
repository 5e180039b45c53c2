/*
 * Lists featured offers vertically. Each row holds its own horizontally scrolling inner
 * RecyclerView, which is filled by a HomeLinearAdapter built from that row's FeaturedOfferModel.
 */
package com.cytevan.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cytevan.R
import com.cytevan.model.FeaturedOfferModel
import kotlinx.android.synthetic.main.raw_home.view.*

class HomeAdapter(val mContext: Context, private val featuredList: ArrayList<FeaturedOfferModel>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var layoutManager: LinearLayoutManager? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return HomeHolder(LayoutInflater.from(parent.context).inflate(R.layout.raw_home, parent, false))
    }

    override fun getItemCount(): Int {
        try {
            return featuredList.size
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
            return 0
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // RecyclerView only asks for positions below getItemCount, so this index stays within the
        // list.
        val homeModel = featuredList[position]
        (holder as HomeHolder).onBind(homeModel)
    }

    inner class HomeHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun onBind(model: FeaturedOfferModel) {
            // A new horizontal layout manager and a new inner adapter are created on every bind. A
            // recycled row therefore drops the inner list of its previous offer and rebuilds it
            // for the current model.
            val manager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
            itemView.recyclerView.layoutManager = manager
            val homeAdapter = HomeLinearAdapter(mContext, model)
            itemView.recyclerView.adapter = homeAdapter
        }
    }
}
