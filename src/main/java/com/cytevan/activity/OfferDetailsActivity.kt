/*
 * Takes the offer's ids and banner from the intent, shows the banner at once, then asks the server
 * for the offer's detail using the stored country code. A successful reply stores the subscription
 * flag and the model, then fills the header. It then builds the four tab fragments, each given the
 * same model in its arguments, and may open the how-it-works dialog. offerSubscribe and outletId
 * are public so the tab fragments can read and change them. onDestroy cancels the request and
 * dismisses the dialog.
 */
package com.cytevan.activity

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.squareup.picasso.Picasso
import com.cytevan.BaseActivity
import com.cytevan.R
import com.cytevan.dialog.HowItWorksDialog
import com.cytevan.dialog.InternetDialog
import com.cytevan.fragment.MenuFragment
import com.cytevan.fragment.OffersFindUsFragment
import com.cytevan.fragment.OffersInfoFragment
import com.cytevan.fragment.TermsConditionFragment
import com.cytevan.listener.ServiceResponseListener
import com.cytevan.model.OfferDetailModel
import com.cytevan.network.AppResponse
import com.cytevan.network.WebServiceResponse
import com.cytevan.prefs.Prefs
import kotlinx.android.synthetic.main.activity_offer_details.*
import retrofit2.Call

/**
 * Details of one offer: a header (banner, brand, area) above four tabs (info, menu, terms, find
 * us), all filled from offer/offerDetailNew. Callers send DealId, OutletId and BrandId as Int, and
 * BannerImage with the shared element named "Image" (set on ivImage in the layout).
 */
class OfferDetailsActivity : BaseActivity(), View.OnClickListener {

    private lateinit var mContext: Context
    private var dealId = 0
    private var brandId = 0
    /**
     * The banner from the intent; when it is empty, the reply's deal_images is used instead.
     */
    private var bannerImage: String? = null
    private var offerDetail: OfferDetailModel? = null
    private var response: Call<AppResponse<OfferDetailModel>>? = null
    /**
     * A new dialog replaces this on each showing; onDestroy dismisses whichever one is held.
     */
    private var howItWorksDialog: HowItWorksDialog? = null

    /**
     * 1 while the user's membership is active (Is_Subscribed of the reply); OffersInfoFragment sets
     * it to 1 after a purchase.
     */
    var offerSubscribe: Int = 0

    /**
     * The outlet the redemption screens get; the fragments read and set it.
     */
    var outletId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offer_details)
        mContext = this

        setToolbar()
        setNavigationHomeAsUp(0)
        init()
    }

    private fun init() {
        // A missing id reads as 0 (the notification sends only DealId).
        intent.extras?.let {
            dealId = it.getInt("DealId")
            outletId = it.getInt("OutletId")
            brandId = it.getInt("BrandId")
            bannerImage = it.getString("BannerImage")
        }
        // The intent's banner, or the placeholder, is loaded before the request, so the header has
        // an image while the reply is pending.
        setBanner(bannerImage)
        tvHowItWorks.setOnClickListener(this)
        getOfferDetail()
    }

    private fun setBanner(image: String?) {
        if (!TextUtils.isEmpty(image)) {
            Picasso.get().load(image).placeholder(R.drawable.ic_placeholder_h).into(ivImage)
        } else {
            ivImage.setImageResource(R.drawable.ic_placeholder_h)
        }
    }

    private fun getOfferDetail() {
        if (!isNetworkAvailable(mContext)) {
            InternetDialog(mContext).show()
            return
        }

        showProgress(mContext)
        // outletId goes to the server as received from the intent, 0 when absent.
        response = WebServiceResponse.getInstance().getOfferDetail(dealId, outletId, brandId, Prefs(mContext).countryCode,
            object : ServiceResponseListener {
                override fun serviceResponse(resStatus: Int?, objectRes: Any?, errorMessage: String?) {
                    hideProgress()
                    // A reply arriving after the user has left is dropped, so no views or
                    // fragments are set up on a finishing screen.
                    if (isFinishing || isDestroyed) return

                    val appResponse = objectRes as AppResponse<OfferDetailModel>?
                    if (appResponse?.status == 1 && appResponse.DATA != null) {
                        // A missing Is_Subscribed counts as not subscribed (0).
                        offerSubscribe = appResponse.Is_Subscribed ?: 0
                        // Stored before setOfferDetail, which may open the dialog that reads
                        // offerDetail's deliveryPopup.
                        offerDetail = appResponse.DATA
                        setOfferDetail(appResponse.DATA)
                    } else {
                        // The reply's own MESSAGE is preferred over errorMessage. With neither,
                        // nothing is shown and the tabs stay empty.
                        val message = appResponse?.MESSAGE ?: errorMessage
                        if (!TextUtils.isEmpty(message)) showToast(mContext, message!!)
                    }
                }
            })
    }

    private fun setOfferDetail(detail: OfferDetailModel) {
        val header = detail.HeaderInfo
        tvBrandName.text = header.vBrandName
        tvLocation.text = header.vAreaName
        // The reply's image replaces the banner only when the intent brought none.
        if (TextUtils.isEmpty(bannerImage)) setBanner(header.deal_images)

        setupViewPager(detail)
        // The tab titles come from the adapter's getPageTitle, so the adapter is set first.
        tabLayout.setupWithViewPager(viewPager)

        // The delivery "how it works" popup opens by itself once when the reply asks for it, and
        // again from the toolbar.
        if (detail.showPopup.equals("yes", true)) {
            // The match ignores case, so "Yes" or "YES" also open the popup; the toolbar button is
            // shown only in this case.
            tvHowItWorks.visibility = View.VISIBLE
            showHowItWorks()
        }
    }

    private fun setupViewPager(detail: OfferDetailModel) {
        val adapter = ViewPagerAdapter(supportFragmentManager)
        adapter.addFrag(OffersInfoFragment(), "INFO", detail)
        adapter.addFrag(MenuFragment(), "MENU", detail)
        adapter.addFrag(TermsConditionFragment(), "TERMS", detail)
        adapter.addFrag(OffersFindUsFragment(), "FIND US", detail)
        viewPager.adapter = adapter
    }

    private fun showHowItWorks() {
        howItWorksDialog = HowItWorksDialog(mContext, offerDetail?.deliveryPopup, View.OnClickListener {
            howItWorksDialog?.dismiss()
        })
        howItWorksDialog?.show()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvHowItWorks -> showHowItWorks()
        }
    }

    override fun onDestroy() {
        response?.cancel()
        howItWorksDialog?.dismiss()
        super.onDestroy()
    }

    /**
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only the tab on screen; the other tab
     * fragments are held at STARTED.
     */
    private inner class ViewPagerAdapter internal constructor(fm: FragmentManager) :
        FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        /**
         * The two lists stay parallel: index i holds both a page's fragment and its tab title.
         */
        private val mFragmentList: MutableList<Fragment> = ArrayList()
        private val mFragmentTitleList: MutableList<String> = ArrayList()

        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        /**
         * Every part reads the same OfferDetailModel from its "Offers" argument.
         */
        internal fun addFrag(fragment: Fragment, title: String, detail: OfferDetailModel) {
            val bundle = Bundle()
            bundle.putSerializable("Offers", detail)
            // The arguments are set here, before the adapter reaches the pager, because a
            // fragment's arguments can't be replaced once its state has been saved.
            fragment.arguments = bundle
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return mFragmentTitleList[position]
        }
    }
}
