/*
 * Builds one tutorial page per drawable id in imageList for a ViewPager. Each page shows the image
 * at a height taken from the height argument. Its textViewRegister is shown or hidden by page
 * position and isFromRegister, and a tap on it reports the page position and drawable id to
 * clickListener. The inflated view itself is the page key: isViewFromObject matches it by equality
 * and destroyItem removes it from the container.
 */
package com.cytevan.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.cytevan.R
import com.cytevan.listener.ItemClickListener
import kotlinx.android.synthetic.main.list_item_how_it_works.view.*

class HowItWorksPagerAdapter(val mContext: Context, private val imageList: ArrayList<Int>, private val isFromRegister: Boolean, val width: Int, val height: Int, val clickListener: ItemClickListener) : PagerAdapter() {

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
        val view: View = LayoutInflater.from(mContext).inflate(R.layout.list_item_how_it_works, container, false)
        view.imageViewTutorial.setImageResource(imageList[position])
        view.imageViewTutorial.requestLayout();
        // The cut-off is strict, so height 1920 gives an image height of 1220, while height 2000
        // or 2400 is used unchanged.
        if (height < 2000) {
            view.imageViewTutorial.layoutParams.height = height - 700
        } else {
            view.imageViewTutorial.layoutParams.height = height
        }
        Log.e("Height---", height.toString() + "----" + view.imageViewTutorial.layoutParams.height)
        // Pages 0 to 2 ignore isFromRegister. From page 3 on, the link shows only when
        // isFromRegister is true, and only there is its text replaced with the register string.
        when (position) {
            0 -> {
                view.textViewRegister.visibility = View.VISIBLE
            }
            1, 2 -> {
                view.textViewRegister.visibility = View.GONE
            }
            else -> {
                if (isFromRegister) {
                    view.textViewRegister.visibility = View.VISIBLE
                    view.textViewRegister.text = mContext.getString(R.string.register)
                } else {
                    view.textViewRegister.visibility = View.GONE
                }
            }
        }
        // The lambda captures this page's position, so each page reports its own index and
        // drawable id.
        view.textViewRegister.setOnClickListener {
            clickListener.onItemClick(position, imageList[position])
        }
        // The returned view is the object later passed to isViewFromObject and destroyItem, so
        // both must stay the same instance.
        container.addView(view, 0)
        return view
    }
}
