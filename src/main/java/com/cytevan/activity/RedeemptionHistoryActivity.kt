/*
 * Shows a user's redemption history as three tabs (all, weekly, monthly), with a summary of
 * saving, spend and redemption count above a list of redeemed offers. On creation the list adapter
 * is bound to redemptionList, the all tab is selected and its history is fetched with a progress
 * indicator. Tapping a tab marks it selected and requests that period's history. The
 * isServicerunning flag is set on the tap and cleared in the response callback or when there is no
 * network, so a second tab request cannot start while one is pending. Each status 1 response
 * refills redemptionList in place and rewrites the summary text.
 */
package com.cytevan.activity

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import com.cytevan.BaseActivity
import com.cytevan.R
import com.cytevan.adapter.RedemptionHistoryAdapter
import com.cytevan.dialog.InternetDialog
import com.cytevan.listener.ServiceResponseListener
import com.cytevan.model.OfferModel
import com.cytevan.network.AppResponse
import com.cytevan.network.WebServiceResponse
import com.cytevan.prefs.Prefs
import kotlinx.android.synthetic.main.activity_redeemption_history.*
import retrofit2.Call

class RedeemptionHistoryActivity : BaseActivity(), View.OnClickListener {

    private lateinit var mContext: Context
    private lateinit var mAdapter: RedemptionHistoryAdapter
    /**
     * Handed to the adapter once in setAdapter, and afterwards only cleared and refilled, so the
     * adapter keeps being given this same list object.
     */
    private var redemptionList:ArrayList<OfferModel> = ArrayList()
    /**
     * True from a tab tap until that request's callback runs or the network check fails; the first
     * load started from init leaves it false.
     */
    private var isServicerunning = false
    private var response: Call<AppResponse<ArrayList<OfferModel>>>? = null
    /**
     * Currency label chosen in init from the stored country code and read by the response callback
     * when it builds the saving greeting.
     */
    private var currency = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_redeemption_history)
        mContext = this

        setToolbar()
        setNavigationHomeAsUp(0)
        init()
    }

    private fun setAdapter() {
        val mManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = mManager

        mAdapter = RedemptionHistoryAdapter(mContext, redemptionList)
        recyclerView.adapter = mAdapter
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.isFocusable = false
    }

    private fun init() {
        fmAll.isSelected = true
        // setAdapter must run before the first fetch because the response callback calls
        // notifyDataSetChanged on mAdapter, a lateinit field that throws if read while still
        // unset.
        setAdapter()
        getRedemptionData("all", true)

        // Maps the stored country code to a currency label for the greeting and the column
        // headers; any code not listed falls back to AED, the same result as code 10.
        when {
            Prefs(mContext).currentCountryCode == 10 -> {
                currency = "AED"
                tvSavingCurrency.text = "SAVING (AED)"
                tvSpendCurrency.text = "SPEND (AED)"
            }
            Prefs(mContext).currentCountryCode == 12 -> {
                currency = "OMR"
                tvSavingCurrency.text = "SAVING (OMR)"
                tvSpendCurrency.text = "SPEND (OMR)"
            }
            Prefs(mContext).currentCountryCode == 31 -> {
                currency = "BHD"
                tvSavingCurrency.text = "SAVING (BHD)"
                tvSpendCurrency.text = "SPEND (BHD)"
            }
            Prefs(mContext).currentCountryCode == 113 -> {
                currency = "INR"
                tvSavingCurrency.text = "SAVING (INR)"
                tvSpendCurrency.text = "SPEND (INR)"
            }
            else -> {
                currency = "AED"
                tvSavingCurrency.text = "SAVING (AED)"
                tvSpendCurrency.text = "SPEND (AED)"
            }
        }

        fmAll.setOnClickListener(this)
        fmWeekly.setOnClickListener(this)
        fmMonthly.setOnClickListener(this)

    }

    override fun onClick(v: View?) {

        // Taps are ignored while a history request is still running
        when (v?.id) {

            R.id.fmAll -> {
                if(!isServicerunning){
                    selectedView(fmAll, ivAll)
                    isServicerunning = true
                    getRedemptionData("all", false)
                }
            }

            R.id.fmWeekly -> {
                if(!isServicerunning){
                    selectedView(fmWeekly, ivWeekly)
                    isServicerunning = true
                    getRedemptionData("weekly", false)
                }
            }
            R.id.fmMonthly -> {
                if(!isServicerunning){
                    selectedView(fmMonthly, ivMonthly)
                    isServicerunning = true
                    getRedemptionData("monthly", false)
                }
            }

        }

    }


    /**
     * Clears the selected state and indicator of all three tabs before marking the given pair, so
     * exactly one tab shows as selected; for example selectedView(fmWeekly, ivWeekly) leaves only
     * ivWeekly visible.
     */
    private fun selectedView(frame: FrameLayout, imageView: AppCompatImageView) {
        fmAll.isSelected = false
        fmWeekly.isSelected = false
        fmMonthly.isSelected = false

        ivAll.visibility = View.INVISIBLE
        ivWeekly.visibility = View.INVISIBLE
        ivMonthly.visibility = View.INVISIBLE


        frame.isSelected = true
        imageView.visibility = View.VISIBLE

    }

    /**
     * Requests history for historyType, which the callers pass as "all", "weekly" or "monthly",
     * and fills the summary and list from the callback. Without a network it resets
     * isServicerunning, shows InternetDialog and returns without calling the service. isProgress
     * is true only for the first load from init.
     */
    private fun getRedemptionData(historyType:String, isProgress:Boolean) {
        if (!isNetworkAvailable(mContext)) {
            isServicerunning = false
            InternetDialog(mContext).show( )
            return
        }

        if (isProgress)
            showProgress(mContext)
        response = WebServiceResponse.getInstance().getRedemptionHistory(historyType,
            object : ServiceResponseListener {
                override fun serviceResponse(resStatus: Int?, objectRes: Any?, errorMessage: String?) {
                    hideProgress()

                    if (objectRes != null) {
                        val response = objectRes as AppResponse<ArrayList<OfferModel>>

                        // Only status 1 updates the screen; any other status leaves the previous
                        // summary and list unchanged.
                        when (response.status) {
                            1 -> {
                                val list = response.DATA as ArrayList<OfferModel>

                                tvSaving.text = response.SAVING
                                // The redemption count is the number of returned offers, so a list
                                // of 3 shows "3"; SAVING and SPEND are shown exactly as the server
                                // sent them.
                                tvRedemption.text = list.size.toString()
                                tvSpend.text = response.SPEND

                                // The comparison is on the text itself; for example, SAVING "25"
                                // with currency OMR produces "You have saved OMR 25 so far."
                                if(response.SAVING.equals("0", true)) {
                                    tvUserSaved.text = "Hello " + Prefs(mContext).userName +
                                        " \nYou don't have any redemption yet. Get started and start saving with unlimited offers."
                                } else {
                                    tvUserSaved.text = "Hello " + Prefs(mContext).userName +
                                        " \nYou have saved " + currency + " " + response.SAVING +
                                        " so far.\nGood going!"

                                }

                                redemptionList.clear()
                                redemptionList.addAll(list)


                                // An empty result hides the list entirely; only a non-empty result
                                // makes it visible and notifies the adapter.
                                when {
                                    redemptionList.size > 0 -> {
                                        recyclerView.visibility = View.VISIBLE
                                        mAdapter.notifyDataSetChanged()
                                    }
                                    else -> recyclerView.visibility = View.GONE
                                }


                            }
                        }

                    } else errorMessage?.let { showToast(mContext, it) }
                    // Reached for any outcome, a failed request too, so tab taps are accepted again.
                    isServicerunning = false

                }

            })
    }


    private fun setRedemptionData() {

    }

}
