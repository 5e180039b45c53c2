/*
 * Makes one ViewPager page per HeaderModel, showing its hBannerImage in ivImage with progressImage
 * as the loading indicator. The loader is chosen per banner: URLs containing ".gif" go to Glide as
 * animated GIFs, and others go to Picasso or Glide depending on the API level. Only pages with a
 * non-empty banner respond to taps, passing the position and the whole HeaderModel to
 * clickListener. As in a plain PagerAdapter, the inflated view is the page key that
 * isViewFromObject compares and destroyItem removes.
 */
package com.cytevan.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.squareup.picasso.Picasso
import com.cytevan.R
import com.cytevan.listener.ItemClickListener
import com.cytevan.model.HeaderModel

class MediaPagerAdapter(val mContext: Context, private val imageList: ArrayList<HeaderModel>, private val clickListener: ItemClickListener) : PagerAdapter() {

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    override fun getCount(): Int {
        return imageList.size
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view: View = LayoutInflater.from(mContext).inflate(R.layout.raw_media, container, false)
        val imageView = view.findViewById<AppCompatImageView>(R.id.ivImage)
        val progressbar = view.findViewById<ProgressBar>(R.id.progressImage)
        if (!android.text.TextUtils.isEmpty(imageList[position].hBannerImage)) {
            // TextUtils.isEmpty returns true for null, so hBannerImage is non-null here and the !!
            // cannot throw. The check is a plain substring test, so "banner.gif?v=1" also takes
            // the GIF path.
            if (imageList[position].hBannerImage?.contains(".gif")!!) {
                // The GIF path sets an error placeholder but no callback, so the progress bar
                // visibility is not changed here.
                Glide.with(mContext).asGif().load(imageList[position].hBannerImage).error(R.drawable.ic_placeholder_h).into(imageView)
            } else {
                // Above KITKAT (API 19) Picasso's callback hides the spinner on both outcomes and
                // swaps in the placeholder on failure. On older versions Glide center-crops the
                // image without a callback.
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT) {
                    Picasso.get().load(imageList[position].hBannerImage)
                            .into(imageView, object : com.squareup.picasso.Callback {
                                override fun onSuccess() {
                                    progressbar.visibility = View.GONE
                                }

                                override fun onError(e: Exception) {
                                    progressbar.visibility = View.GONE
                                    imageView.setImageResource(R.drawable.ic_placeholder_h)
                                }
                            })
                } else {
                    com.bumptech.glide.Glide.with(mContext)
                            .load(imageList[position].hBannerImage)
                            .centerCrop().into(imageView)
                }
            }
            // The listener is attached only inside the non-empty branch, so placeholder pages
            // ignore taps.
            imageView.setOnClickListener {
                clickListener.onItemClick(position, imageList[position])
            }
        } else {
            imageView.setImageResource(R.drawable.ic_placeholder_h)
            progressbar.visibility = View.GONE
        }
        // The view is returned as the page key, so it must be the same instance that destroyItem
        // later removes.
        container.addView(view, 0)
        return view
    }
}
