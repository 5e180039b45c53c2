/*
 * Fills each wallet row with an offer's image, title and HTML terms, plus a detail section holding
 * a horizontal list of the offer's outlets. The detail section starts hidden and is revealed by
 * the underlined terms link. Tapping an outlet opens the maps app at that outlet's coordinates.
 * Tapping the row reports its position and offer to the caller's listener. The adapter passes its
 * context and listener into onBind on every bind, and all row state is reset there because holders
 * are recycled.
 */
package com.cytevan.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.cytevan.R
import com.cytevan.listener.ItemClickListener
import com.cytevan.model.OfferModel
import com.cytevan.model.OutletModel
import kotlinx.android.synthetic.main.raw_my_wallet.view.*

class MyWalletAdapter(
    val mContext: Context,
    val offerList: ArrayList<OfferModel>,
    private val itemClickListener: ItemClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    // Every row inflates the same layout whatever the viewType, which is why onBindViewHolder can
    // cast the holder to WalletHolder.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return WalletHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.raw_my_wallet, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return offerList.size
    }

    // WalletHolder is a nested rather than inner class, so it cannot reach the adapter's fields;
    // the context and listener are passed into each call instead.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val model = offerList[position]
        (holder as WalletHolder).onBind(model, mContext, itemClickListener)
    }


    class WalletHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {


        fun onBind(model: OfferModel, mContext: Context, itemClickListener: ItemClickListener) {

            // A new layout manager and outlet adapter are built on every bind, so a recycled row
            // never keeps the outlets of the offer it showed before.
            val layoutManager = LinearLayoutManager(
                mContext,
                LinearLayoutManager.HORIZONTAL, false
            )
            itemView.recyclerView.layoutManager = layoutManager


            // Outlet_List must be non-null for every offer, because the !! throws
            // NullPointerException otherwise.
            val mList = model.Outlet_List!!

            // Opens the tapped outlet in Google Maps
            val listener = object : ItemClickListener {
                override fun onItemClick(position: Int, obj: Any?) {
                    val outlet = obj as OutletModel

                    // The geo URI centres on 0,0 and searches for the coordinates with the title
                    // as the pin label, for example geo:0,0?q=25.2,55.3(Cafe).
                    val gmmIntentUri =
                        Uri.parse("geo:0,0?q=" + outlet.vOutletLatitude + "," + outlet.vOutletLongitude + "(" + outlet.vOutletTitle + ")")
                    val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                    // Because the intent is limited to the Maps package, resolveActivity returns
                    // null when that app is missing, and the tap then does nothing instead of
                    // throwing ActivityNotFoundException.
                    mapIntent.setPackage("com.google.android.apps.maps")
                    if (mapIntent.resolveActivity(mContext.packageManager) != null) {
                        mContext.startActivity(mapIntent)
                    }
                }
            }

            val mAdapter = OutletAddressAdapter(
                mContext,
                mList,
                listener,
                true
            )
            itemView.recyclerView.adapter = mAdapter

            //////////// OFFER IMAGE ///////////////
            if (!TextUtils.isEmpty(model.iWalletImage)) {
                itemView.progressImage.visibility = View.VISIBLE
                // Above KitKat the image loads through Picasso, whose callbacks hide the spinner
                // and show the placeholder on failure; on KitKat and older it loads through Glide
                // with a center crop.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {

                    Picasso.get().load(model.iWalletImage)
                        .into(itemView.ivOffer, object : Callback {
                            override fun onSuccess() {
                                itemView.progressImage.visibility = View.GONE
                            }

                            override fun onError(e: Exception?) {
                                itemView.progressImage.visibility = View.GONE
                                itemView.ivOffer.setImageResource(R.drawable.ic_placeholder_v)
                            }
                        })
                } else {
                    Glide.with(mContext)
                        .load(model.iWalletImage)
                        .centerCrop().into(itemView.ivOffer)
                }
            } else {
                // With no image URL the placeholder is set at once, so a recycled row never shows
                // the previous offer's image.
                itemView.ivOffer.setImageResource(R.drawable.ic_placeholder_v)
                itemView.progressImage.visibility = View.GONE
            }
            itemView.tvOffer.text = model.vWalletTitle

            // The two-argument fromHtml exists only from API 24, so older versions fall back to
            // the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                itemView.tvContent.text = (Html.fromHtml(model.tTearmsConditions, Html.FROM_HTML_MODE_LEGACY))
            } else {
                itemView.tvContent.text = (Html.fromHtml((model.tTearmsConditions)))
            }
            val content = "Refer to Terms & Conditions/Location"
            val spanString = SpannableString(content)
            // Start index 9 skips the nine characters of "Refer to ", so only "Terms &
            // Conditions/Location" is underlined.
            spanString.setSpan(UnderlineSpan(), 9, spanString.length, 0)
            itemView.tvTerms.text = spanString

            // A bound row starts collapsed; the terms link only shows the detail views.
            itemView.tvLocation.visibility = View.GONE
            itemView.tvTermsCondition.visibility = View.GONE
            itemView.tvContent.visibility = View.GONE
            itemView.recyclerView.visibility = View.GONE
            // The link only expands the section; it stays open until the row is bound again, and
            // that bind collapses it.
            itemView.tvTerms.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    itemView.tvLocation.visibility = View.VISIBLE
                    itemView.tvTermsCondition.visibility = View.VISIBLE
                    itemView.tvContent.visibility = View.VISIBLE
                    itemView.recyclerView.visibility = View.VISIBLE
                }
            })

            // layoutPosition is read when the click happens, so it is the row's position at its
            // latest layout rather than at bind time.
            itemView.setOnClickListener {
                itemClickListener.onItemClick(this.layoutPosition, model)
            }
        }
    }
}
