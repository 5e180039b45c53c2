/*
 * Shows a list of outlets as recycler rows, each with its area name, a call button, a directions
 * button and, when a user location is stored in Prefs, the distance to that outlet. The outlet
 * whose ID equals outletId is drawn bold with its call button selected, and its directions button
 * is selected only when isLocationEnable is true. Every row shares the same two click listeners
 * passed in. Each clickable view therefore carries its row position as a tag, and getItem returns
 * the outlet at a position.
 */
package com.cytevan.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cytevan.R
import com.cytevan.model.OutletModel
import com.cytevan.prefs.Prefs
import kotlinx.android.synthetic.main.raw_find_us.view.*

class FindUsAdapter(val mContext: Context, private val outletList: ArrayList<OutletModel>, private val outletId: Int, private val phoneClickListener: View.OnClickListener, private val directionClickListener: View.OnClickListener, private val isLocationEnable: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return FindUsHolder(LayoutInflater.from(parent.context).inflate(R.layout.raw_find_us, parent, false))
    }

    override fun getItemCount(): Int {
        return outletList.size
    }

    fun getItem(position: Int): OutletModel {
        return outletList[position]
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val findUsModel = outletList[position]
        (holder as FindUsHolder).onBind(findUsModel, outletId, phoneClickListener, directionClickListener)
    }

    // Haversine distance in kilometres
    private fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // Inputs are in degrees. The central angle times the mean Earth radius of 6371000 m gives
        // metres, and dividing by 1000 gives kilometres. For example, points one degree of
        // latitude apart on the same longitude give dLat 0.017453 rad, a about 7.615e-5, an angle
        // of 0.017453 and about 111.19 km. The value passes through Float, so only about seven
        // significant digits survive.
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2)
        return ((2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * 6371000.0).toFloat() / 1000).toDouble()
    }

    private fun deg2rad(deg: Double): Double {
        return deg * Math.PI / 180.0
    }

    private fun rad2deg(rad: Double): Double {
        return rad * 180.0 / Math.PI
    }

    inner class FindUsHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        @SuppressLint("SetTextI18n")
        fun onBind(model: OutletModel, outletId: Int, phoneClickListener: View.OnClickListener, directionClickListener: View.OnClickListener) {
            // Rows are recycled and share one listener per button, so the current position is
            // written on every bind rather than once at creation.
            itemView.ivCall.tag = layoutPosition
            itemView.tvDirection.tag = layoutPosition

            // A null iOutletID never equals the Int outletId, so such an outlet always gets the
            // normal style.
            if (model.iOutletID?.toInt() == outletId) {
                itemView.tvOutletAddress.setTypeface(null, Typeface.BOLD)
                itemView.ivCall.isSelected = true
                // The highlighted row's directions button shows as selected only when location is
                // enabled, while its call button is always selected.
                itemView.tvDirection.isSelected = isLocationEnable
                itemView.tvDistance.setTypeface(null, Typeface.BOLD)
            } else {
                itemView.tvOutletAddress.setTypeface(null, Typeface.NORMAL)
                itemView.ivCall.isSelected = false
                itemView.tvDirection.isSelected = false
                itemView.tvDistance.setTypeface(null, Typeface.NORMAL)
            }
            itemView.tvOutletAddress.text = model.vAreaName
            if (!TextUtils.isEmpty(Prefs(mContext).latitude) && !TextUtils.isEmpty(Prefs(mContext).longitude)) {
                val distance = distance(model.vOutletLatitude.toDouble(), model.vOutletLongitude.toDouble(), Prefs(mContext).latitude!!.toDouble(), Prefs(mContext).longitude!!.toDouble())
                // The value is rounded to two decimals, so 3.456 km is shown as "3.46 KMS".
                val dis = String.format("%.2f", distance)
                itemView.tvDistance.text = "$dis KMS"
            }
            itemView.ivCall.setOnClickListener(phoneClickListener)
            itemView.tvDirection.setOnClickListener(directionClickListener)
        }
    }
}
