/*
 * Supplies looping menu pages built from image URLs: inflateView creates a raw_menu page and
 * bindView loads the URL at the given position into ivImage. Above KITKAT, Picasso's callback
 * hides progressBar on success or failure and shows the placeholder on error. Otherwise Glide
 * center-crops the image. An empty URL only sets the placeholder, leaving the progress bar
 * visibility as it was.
 */
package com.cytevan.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import com.squareup.picasso.Picasso
import com.cytevan.R
import com.cytevan.utils.LoopingPagerAdapter

class MenuAdapter(val mContext: Context, private val imageList: ArrayList<String>) : LoopingPagerAdapter<String>(mContext, imageList, true) {

    override fun inflateView(viewType: Int, container: ViewGroup, listPosition: Int): View {
        return LayoutInflater.from(mContext).inflate(R.layout.raw_menu, container, false)
    }

    override fun bindView(convertView: View?, position: Int, viewType: Int) {
        // The !! makes a null convertView throw at once, before any lookup.
        val view = convertView!!.findViewById<AppCompatImageView>(R.id.ivImage)
        val progressbar = convertView.findViewById<ProgressBar>(R.id.progressBar)
        if (!android.text.TextUtils.isEmpty(imageList[position])) {
            // The API level chooses the loader: versions newer than KITKAT (API 19) use Picasso
            // with a callback, and older ones use Glide with none.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT) {
                Picasso.get().load(imageList[position])
                    .into(view, object : com.squareup.picasso.Callback {
                        override fun onSuccess() {
                            progressbar.visibility = View.GONE
                        }

                        // The spinner is hidden before the placeholder is set, so a failed URL
                        // ends in the same state as a successful one, apart from the image shown.
                        override fun onError(e: Exception) {
                            progressbar.visibility = View.GONE
                            view.setImageResource(R.drawable.ic_placeholder_h)
                        }
                    })
            } else {
                com.bumptech.glide.Glide.with(mContext)
                    .load(imageList[position])
                    .centerCrop().into(view)
            }
        } else {
            view.setImageResource(R.drawable.ic_placeholder_h)
        }
    }
}
