/*
 * Shows a list of subcategories in a RecyclerView, each row with a title and an image that depends
 * on the item's checked state. onCreateViewHolder inflates the row and onBindViewHolder hands each
 * item to SubCategoryHolder.onBind, which sets the text, images, visibility and click handling.
 * Row 0 uses a local selector drawable. Other rows load a grey image and a blue image into two
 * separate views and show only one of them. The list is kept by reference, so the caller must
 * notify the adapter after changing it.
 */
package com.cytevan.adapter

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.cytevan.R
import com.cytevan.listener.ItemClickListener
import com.cytevan.model.SubCategoryModel
import kotlinx.android.synthetic.main.raw_sub_category.view.*

class SubCategoryAdapter(val mContext: Context, private val subCatList: ArrayList<SubCategoryModel>, private val clickListener: ItemClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so the layout params resolve.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.raw_sub_category, parent, false)
        return SubCategoryHolder(view)
    }

    override fun getItemCount(): Int {
        return subCatList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // The cast holds because onCreateViewHolder only ever creates SubCategoryHolder, as there
        // is a single view type.
        val holder = holder as SubCategoryHolder
        holder.onBind(subCatList[position],clickListener)
    }

    inner class SubCategoryHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun onBind(model: SubCategoryModel, clickListener: ItemClickListener) = with(itemView) {

            tvTitle.text = model.vSubCategoryName
            // isSelected switches the title's state-list styling to match the checked flag.
            tvTitle.isSelected = model.isChecked

            // The first item is the "all" entry and uses a local selector image
            if (layoutPosition == 0) {
                ivSubCat.setImageResource(R.drawable.category_all_selector)
                // Hiding these is needed because recycled holders may arrive with the other views
                // still visible from a different row.
                progressImage.visibility = View.GONE
                ivSubCatSelected.visibility = View.GONE
                ivSubCat.visibility = View.VISIBLE
                ivSubCat.isSelected = model.isChecked
            } else {

                // Exactly one of the two image views is visible: the blue one when checked, the
                // grey one otherwise.
                if (model.isChecked) {
                    ivSubCatSelected.visibility = View.VISIBLE
                    ivSubCat.visibility = View.GONE
                } else {
                    ivSubCatSelected.visibility = View.GONE
                    ivSubCat.visibility = View.VISIBLE
                }

                // TextUtils.isEmpty is true for both null and "", so either case goes straight to
                // the placeholder without a network request.
                if (!TextUtils.isEmpty(model.vSubCategoryAppGreyImage)) {
                    // Above API 19 the image loads with Picasso and a callback; on API 19 and
                    // below it loads with Glide.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                        Picasso.get().load(model.vSubCategoryAppGreyImage).into(ivSubCat, object : Callback {
                            override fun onSuccess() {
                                progressImage.visibility = View.GONE
                            }

                            override fun onError(e: Exception?) {
                                progressImage.visibility = View.GONE
                                ivSubCat.setImageResource(R.drawable.ic_placeholder_v)
                            }
                        })
                    } else {
                        Glide.with(mContext).load(model.vSubCategoryAppGreyImage).centerCrop().into(ivSubCat)
                    }
                } else {
                    ivSubCat.setImageResource(R.drawable.ic_placeholder_v)
                }


                if (!TextUtils.isEmpty(model.vSubCategoryAppBlueImage)) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                        Picasso.get().load(model.vSubCategoryAppBlueImage).into(ivSubCatSelected, object : Callback {
                            override fun onSuccess() {
                                // Both image loads hide the same progress view, so whichever
                                // succeeds first hides it.
                                progressImage.visibility = View.GONE
                            }

                            override fun onError(e: Exception) {
                                ivSubCatSelected.setImageResource(R.drawable.ic_placeholder_v)
                            }
                        })
                    } else {
                        Glide.with(mContext).load(model.vSubCategoryAppBlueImage).centerCrop().into(ivSubCatSelected)
                    }
                } else {
                    ivSubCatSelected.setImageResource(R.drawable.ic_placeholder_v)
                }
            }

            // layoutPosition is read when the click happens, so the listener gets the row's
            // current position along with the model bound here.
            setOnClickListener { clickListener.onItemClick(layoutPosition, model) }
        }
    }
}
