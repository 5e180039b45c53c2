/*
 * Shows the user's redemption history with saving, spend and redemption-count totals, filtered by
 * all, weekly or monthly. onViewCreated calls init, which builds the list adapter over
 * redemptionList, makes the first "all" request, sets the currency labels from the stored country
 * code and wires up the three filter tabs. A tab tap marks that tab and requests its history type.
 * The reply callback fills in the totals and refills redemptionList in place, so the one adapter
 * shows the new rows. onClick and the callback share isServiceRunning so that only one tab request
 * runs at a time.
 */
package com.cytevan.fragment

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cytevan.R
import com.cytevan.activity.DashboardActivity
import com.cytevan.adapter.RedemptionHistoryAdapter
import com.cytevan.dialog.InternetDialog
import com.cytevan.listener.ServiceResponseListener
import com.cytevan.model.OfferModel
import com.cytevan.network.AppResponse
import com.cytevan.network.WebServiceResponse
import com.cytevan.prefs.Prefs

import kotlinx.android.synthetic.main.fragment_redeemption_history.*

import retrofit2.Call

/**
 * Serves as the click listener for its own three filter tabs, so onClick tells them apart by view
 * id.
 */
class RedemptionHistoryFragment : Fragment(), View.OnClickListener {
    private lateinit var mContext: Context
    private lateinit var mAdapter: RedemptionHistoryAdapter
    /**
     * The adapter holds this same list object, so the callback clears and refills it rather than
     * assigning a new list, which the adapter would never see.
     */
    private var redemptionList: ArrayList<OfferModel> = ArrayList()
    /**
     * Set by init and used only in the saved-amount greeting; it stays empty until init runs.
     */
    private var currency: String = ""
    private var isServiceRunning: Boolean = false
    private var response: Call<AppResponse<ArrayList<OfferModel>>>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_redeemption_history, container, false)
        // The fragment must be hosted by DashboardActivity, or this cast throws
        // ClassCastException. Later calls cast mContext back to reach the activity's network,
        // progress and toolbar helpers.
        mContext = activity as DashboardActivity

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // init reads the synthetic view properties, so it has to run after the view exists, which
        // is why it is called here and not in onCreateView.
        init()
    }

    private fun setAdapter() {
        val linearLayoutManager = LinearLayoutManager(mContext, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = linearLayoutManager
        // The adapter is built once, before any request, so the callback can call
        // notifyDataSetChanged on it and never rebuild it.
        mAdapter = RedemptionHistoryAdapter(mContext, redemptionList)
        recyclerView.adapter = mAdapter
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.isFocusable = false
    }

    private fun init() {
        // "All" starts selected to match the first request below. That request passes isProgress
        // true, so only this first load shows the progress indicator; tab taps pass false.
        fmAll.isSelected = true

        setAdapter()

        getRedemptionData("all", true)

        // The country code picks the currency: 10 gives AED, 12 OMR, 31 BHD, 113 INR, and any
        // other value falls back to AED. The chosen code goes into both column headings and into
        // currency for the greeting.
        if (Prefs(mContext).currentCountryCode == 10) {
            currency = "AED"
            tvSavingCurrency.text = "SAVING (AED)"
            tvSpendCurrency.text = "SPEND (AED)"
        } else if (Prefs(mContext).currentCountryCode == 12) {
            currency = "OMR"
            tvSavingCurrency.text = "SAVING (OMR)"
            tvSpendCurrency.text = "SPEND (OMR)"
        } else if (Prefs(mContext).currentCountryCode == 31) {
            currency = "BHD"
            tvSavingCurrency.text = "SAVING (BHD)"
            tvSpendCurrency.text = "SPEND (BHD)"
        }else if (Prefs(mContext).currentCountryCode == 113) {
            currency = "INR"
            tvSavingCurrency.text = "SAVING (INR)"
            tvSpendCurrency.text = "SPEND (INR)"
        } else {
            currency = "AED"
            tvSavingCurrency.text = "SAVING (AED)"
            tvSpendCurrency.text = "SPEND (AED)"
        }

        fmAll.setOnClickListener(this)
        fmWeekly.setOnClickListener(this)
        fmMonthly.setOnClickListener(this)

        (mContext as DashboardActivity).toolbar.logo = ColorDrawable(resources.getColor(android.R.color.transparent))
    }

    /**
     * isServiceRunning stops a second tab tap from starting another request while one is pending.
     * It is cleared only when the network check fails or the callback runs while the fragment is
     * added.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.fmAll -> {
                if (!isServiceRunning) {
                    selectedView(fmAll, ivAll)
                    isServiceRunning = true
                    getRedemptionData("all", false)
                }
            }

            R.id.fmWeekly -> {
                if (!isServiceRunning) {
                    selectedView(fmWeekly, ivWeekly)
                    isServiceRunning = true
                    getRedemptionData("weekly", false)
                }
            }

            R.id.fmMonthly -> {
                if (!isServiceRunning) {
                    selectedView(fmMonthly, ivMonthly)
                    isServiceRunning = true
                    getRedemptionData("monthly", false)
                }
            }
        }
    }

    /**
     * Clears the selection and tick on all three tabs before marking the given pair, so exactly
     * one tab looks selected. For example, tapping weekly after all hides ivAll and shows
     * ivWeekly.
     */
    private fun selectedView(frameLayout: FrameLayout, ivTick: AppCompatImageView) {
        fmAll.isSelected = false
        fmWeekly.isSelected = false
        fmMonthly.isSelected = false
        ivAll.visibility = View.INVISIBLE
        ivWeekly.visibility = View.INVISIBLE
        ivMonthly.visibility = View.INVISIBLE
        frameLayout.isSelected = true
        ivTick.visibility = View.VISIBLE
    }

    private fun getRedemptionData(historyType: String, isProgress: Boolean) {
        // With no network, no request is made and the busy flag is reset, so a later tab tap can
        // try again.
        if (!(mContext as DashboardActivity).isNetworkAvailable(mContext)) {
            isServiceRunning = false
            InternetDialog(mContext).show()
            return
        }

        if (isProgress)
            (mContext as DashboardActivity).showProgress(mContext)

        // historyType is "all", "weekly" or "monthly", as passed from init and onClick.
        response = WebServiceResponse.getInstance().getRedemptionHistory(
            historyType,
            object : ServiceResponseListener {
                override fun serviceResponse(
                    resStatus: Int?,
                    objectRes: Any?,
                    errorMessage: String?
                ) {
                    // The reply can arrive after the fragment is detached. In that case no views,
                    // preferences or the activity are touched; with the view alone gone (the
                    // fragment on the back stack), no view is.
                    if (isAdded) {
                        (mContext as DashboardActivity).hideProgress()
                        // Only status 1 changes the screen. A null result or any other status
                        // leaves the previous totals and rows as they were.
                        if (objectRes != null && view != null) {
                            val appResponse: AppResponse<ArrayList<OfferModel>> =
                                objectRes as AppResponse<ArrayList<OfferModel>>

                            when (appResponse.status) {
                                1 -> {
                                    val historyArray = appResponse.DATA as ArrayList<OfferModel>

                                    //Set data
                                    tvSaving.text = appResponse.SAVING
                                    // The redemption count is the number of rows returned for the
                                    // chosen period.
                                    tvRedemption.text = historyArray.size.toString()
                                    tvSpend.text = appResponse.SPEND

                                    // The match ignores case and must be exact. A SAVING of "0"
                                    // gives the no-redemption greeting, while "12.5" with currency
                                    // AED gives "You have saved AED 12.5 so far."
                                    if (appResponse.SAVING.equals("0", true))
                                        tvUserSaved.text =
                                            "Hello " + Prefs(mContext).userName + " \nYou don't have any redemption yet. Get started and start saving with unlimited offers."
                                    else
                                        tvUserSaved.text =
                                            "Hello " + Prefs(mContext).userName + " \nYou have saved " + currency + " " + appResponse.SAVING + " so far.\nGood going!"

                                    redemptionList.clear()
                                    redemptionList.addAll(historyArray)
                                    // An empty result hides the list rather than notifying the
                                    // adapter.
                                    if (redemptionList.size > 0) {
                                        recyclerView.visibility = View.VISIBLE
                                        mAdapter.notifyDataSetChanged()
                                    } else {
                                        recyclerView.visibility = View.GONE
                                    }
                                }
                            }
                        }
                        // Runs for every reply received while the fragment is added, including
                        // null results and other statuses, so the tabs unlock after failed
                        // requests too.
                        isServiceRunning = false
                    }
                }
            })
    }

    private fun setRedemptionData() {

    }
}
