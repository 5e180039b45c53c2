/*
 * Runs a wallet screen inside DashboardActivity in gated steps: it asks the server for a wallet
 * OTP, verifies the code the user types into an OTPDialog, then resolves a location and loads the
 * user's wallet offers into a RecyclerView. Within this class, each step starts from the previous
 * step's success callback, so getWalletOTP, verifyOTP, checkUserCurrentLocation and getWalletList
 * follow one another. Coordinates come from the fused location client when location is enabled and
 * fine location is granted. Otherwise they are the latitude and longitude saved in Prefs.
 * walletList is shared with MyWalletAdapter and refilled in place, and tapping an offer opens
 * MerchantCodeActivity, after an outlet choice when needed.
 */
package com.cytevan.fragment

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.footyaddicts.listeners.RuntimePermissionStatus
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnSuccessListener
import com.cytevan.R
import com.cytevan.activity.DashboardActivity
import com.cytevan.activity.MerchantCodeActivity
import com.cytevan.adapter.MyWalletAdapter
import com.cytevan.dialog.OTPDialog
import com.cytevan.dialog.OutletDialog
import com.cytevan.listener.ItemClickListener
import com.cytevan.listener.LocationEnableListener
import com.cytevan.listener.ServiceResponseListener
import com.cytevan.model.OfferModel
import com.cytevan.model.OutletModel
import com.cytevan.model.UserModel
import com.cytevan.network.AppResponse
import com.cytevan.network.WebServiceResponse
import com.cytevan.prefs.Prefs
import com.cytevan.utils.MerchantCodeValidation

import java.io.Serializable

import retrofit2.Call

/**
 * Nothing is restored from savedInstanceState, so each new view starts the OTP step again and
 * reloads the list from the server.
 */
class MyWalletFragment : Fragment() {
    /**
     * Set in onCreateView by casting the host activity, so the fragment must be hosted by
     * DashboardActivity; every later cast back to DashboardActivity relies on this.
     */
    lateinit var mContext: Context
    /**
     * Holds the OTP request so that onDestroy can cancel it; each getWalletOTP call replaces it.
     */
    private var walletRes: Call<AppResponse<UserModel>>? = null
    /**
     * Holds the latest list request so that onDestroy can cancel it.
     */
    private var offerRes: Call<AppResponse<ArrayList<OfferModel>>>? = null
    /**
     * The same instance is given to MyWalletAdapter, so it must be changed in place; assigning a
     * new list would leave the adapter showing the old one.
     */
    private var walletList: ArrayList<OfferModel> = ArrayList()
    private lateinit var mAdapter: MyWalletAdapter
    /**
     * Assigned only when the OTP request succeeds, so reading it earlier throws.
     */
    private lateinit var otpDialog: OTPDialog

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_my_wallet, container, false)
        mContext = activity as DashboardActivity

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val tvUserSaved = requireView().findViewById(R.id.tvUserSaved) as AppCompatTextView
        tvUserSaved.text = "Hello " + Prefs(mContext).userName + ",\nSpecial moments call for special treats!\nPamper yourself with free voucher\nthat you can avail from below."
        // The adapter is attached before any data arrives, so the list starts empty and
        // getWalletList only has to refill walletList and notify.
        setWalletAdapter()
        (mContext as DashboardActivity).toolbar.logo = ColorDrawable(resources.getColor(android.R.color.transparent))
        // Starts the chain; in this class the wallet list is requested only after the OTP passes
        // verification.
        getWalletOTP()
    }

    private fun setWalletAdapter() {
        val mLayoutManager: RecyclerView.LayoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
        (requireView().findViewById(R.id.offersRecycler) as RecyclerView).layoutManager = mLayoutManager

        mAdapter = MyWalletAdapter(mContext, walletList,clickListener)
        requireView().findViewById<RecyclerView>(R.id.offersRecycler).adapter = mAdapter
    }

    /**
     * Handles taps on offers; obj must be an OfferModel.
     */
    private val clickListener = object : ItemClickListener {
        override fun onItemClick(position: Int, obj: Any?) {
            val model = obj as OfferModel
            // Outlet_List must be non-null; a null list throws here.
            val outletList = model.Outlet_List!!
            // For example, an offer with 3 outlets and location off opens the outlet picker, while
            // an offer with 1 outlet goes straight to redirectUser.
            if (outletList.size > 1) {
                // With location off the user chooses the outlet; with location on, the offer keeps
                // whatever iOutletID it already has.
                if (!(activity as DashboardActivity).locationEnable) {
                    OutletDialog(mContext, outletList, object : ItemClickListener {
                        override fun onItemClick(position: Int, obj: Any?) {
                            val outlet = (obj as OutletModel)
                            // The chosen outlet is written into the shared model before
                            // redirecting, so the OutletId extra carries it.
                            model.iOutletID = outlet.iOutletID
                            redirectUser(model)
                        }
                    }).show()

                } else {
                    redirectUser(model)
                }
            } else {
                redirectUser(model)
            }

        }
    }

    /**
     * Passes the offer's ids, code, title and brand image to MerchantCodeActivity as extras, with
     * DealId and OutletId converted to Int and CardDesc always empty.
     */
    fun redirectUser(model: OfferModel) {
        (mContext as DashboardActivity).startActivityWithAnim(Intent(mContext, MerchantCodeActivity::class.java).putExtra("DealId", model.iDealID?.toInt() as Serializable?).putExtra("WalletId", model.iWalletID).putExtra("OutletId", model.iOutletID?.toInt()).putExtra("VerificationCode", model.vVerificationCode).putExtra("DealTitle", model.vWalletTitle).putExtra("CardDesc", "").putExtra("OfferImage", model.vBrandImage).putExtra("TransactionId", model.iTransactionID), false)
    }

    private val otpListener = object : ItemClickListener {
        override fun onItemClick(position: Int, obj: Any?) {
            // Here position carries a code rather than a list index: 200 means obj is the entered
            // OTP string, and any other value calls getWalletOTP again, which requests and shows a
            // fresh dialog.
            if (position == 200) {
                val otp = (obj as String)
                // Hashing and verification run only on KitKat or newer; on older versions the
                // entered code is not sent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The OTP is sent to the server as a SHA-256 hash
                    val hashedOtp = MerchantCodeValidation.HashSHA256(otp)
                    verifyOTP(hashedOtp)
                }
            } else {
                getWalletOTP()
            }
        }
    }

    private val locationListener = object : LocationEnableListener {
        // Receives the result of DashboardActivity.checkGps and mirrors it into the activity's
        // locationEnable flag, which the offer click handler reads.
        override fun enableLocation(isLocationEnable: Boolean, isDeclinePermission: Boolean) {
            (activity as DashboardActivity).locationEnable = isLocationEnable
            if (isLocationEnable) {
                // If fine location is not granted at this point, no location is fetched and no
                // list request is made.
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    val fusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext)
                    // lastLocation can be null, for example when no fix is cached, so both
                    // branches below load the list.
                    fusedLocationClient.lastLocation
                        .addOnSuccessListener(activity as DashboardActivity, object : OnSuccessListener<Location?> {
                            override fun onSuccess(location: Location?) {
                                if (location != null) {
                                    // A fresh fix is saved to Prefs, so later fallbacks reuse it.
                                    // For example, 12.97 and 77.59 are stored and sent as the
                                    // strings "12.97" and "77.59".
                                    Prefs(mContext).latitude = location.latitude.toString()
                                    Prefs(mContext).longitude = location.longitude.toString()
                                    // Always asks for the first page: start 0, limit 20.
                                    getWalletList(location.latitude.toString(), location.longitude.toString(), Prefs(mContext).countryCode, 0, 20)
                                } else {
                                    // Falls back to saved coordinates, which must already exist in
                                    // Prefs; a null value throws.
                                    getWalletList(Prefs(mContext).latitude!!, Prefs(mContext).longitude!!, Prefs(mContext).countryCode, 0, 20)
                                }
                            }
                        })
                }
            } else {
                getWalletList(Prefs(mContext).latitude!!, Prefs(mContext).longitude!!, Prefs(mContext).countryCode, 0, 20)
            }
        }
    }

    /**
     * Asks for fine and coarse location. Acceptance hands off to the GPS check, and both kinds of
     * refusal load the list with the saved coordinates.
     */
    private fun checkUserCurrentLocation() {
        (activity as DashboardActivity).checkPermission(mContext, object : RuntimePermissionStatus {
            // The listener is registered before checkGps so that its result reaches
            // locationListener.
            override fun permissionAccept() {
                (activity as DashboardActivity).locationEnableListener(locationListener)
                (activity as DashboardActivity).checkGps()
            }

            // Denial turns location off, so the click handler will offer the outlet picker for
            // offers with several outlets.
            override fun permissionDenied() {
                (activity as DashboardActivity).locationEnable = false
                getWalletList(Prefs(mContext).latitude!!, Prefs(mContext).longitude!!, Prefs(mContext).countryCode, 0, 20)
            }

            override fun permissionDecline() {
                (activity as DashboardActivity).locationEnable = false
                getWalletList(Prefs(mContext).latitude!!, Prefs(mContext).longitude!!, Prefs(mContext).countryCode, 0, 20)
            }
        }, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /**
     * Shows only the progress area and hides the list and both message panels; llEmptyWallet is
     * not touched.
     */
    private fun showProgress() {
        requireView().findViewById<View>(R.id.llProgress).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llNoOutlet).visibility = View.GONE
        requireView().findViewById<View>(R.id.llNoInternet).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.offersRecycler).visibility = View.GONE
    }

    /**
     * Also hides the list, so callers must make offersRecycler visible again when there is data.
     */
    private fun hideProgress() {
        requireView().findViewById<View>(R.id.llProgress).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.llNoOutlet).visibility = View.GONE
        requireView().findViewById<View>(R.id.llNoInternet).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.offersRecycler).visibility = View.GONE
    }

    private fun getWalletOTP() {
        // Without a network the user gets a toast and the screen is closed through onBackPressed,
        // before any request.
        if (!(mContext as DashboardActivity).isNetworkAvailable(mContext)) {
            val string = mContext.getString(R.string.check_internet)
            (mContext as DashboardActivity).showToast(mContext, string)
            (mContext as DashboardActivity).onBackPressed()
            return
        }
        (mContext as DashboardActivity).showProgress(mContext)
        // The reply is ignored once the fragment is no longer added, so no dialog is shown on a
        // detached fragment.
        walletRes = WebServiceResponse.getInstance().getWalletOTP(object : ServiceResponseListener {
            override fun serviceResponse(resStatus: Int?, objectRes: Any?, errorMessage: String?) {
                if (isAdded) {
                    (mContext as DashboardActivity).hideProgress()
                    if (objectRes != null) {
                        val response = objectRes as AppResponse<UserModel>
                        // Any status other than 1 shows the empty-wallet panel and stops the
                        // chain; a null reply does nothing.
                        if (response.status != 1) {
                            requireView().findViewById<View>(R.id.llEmptyWallet).visibility = View.VISIBLE

                        } else {
                            otpDialog = OTPDialog(mContext, otpListener)
                            // The dialog cannot be dismissed by back or outside taps, so the user
                            // must enter a code or ask for a new one through otpListener.
                            otpDialog.setCancelable(false)
                            otpDialog.show()
                        }
                    }
                }
            }
        })
    }

    private fun verifyOTP(otp: String) {
        if (!(mContext as DashboardActivity).isNetworkAvailable(mContext)) {
            val string = mContext.getString(R.string.check_internet)
            (mContext as DashboardActivity).showToast(mContext, string)
            (mContext as DashboardActivity).onBackPressed()
            return
        }
        (mContext as DashboardActivity).showProgress(mContext)
        // This call is not kept in a field, so onDestroy does not cancel it.
        WebServiceResponse.getInstance().checkWalletOTP(otp, object : ServiceResponseListener {
            override fun serviceResponse(resStatus: Int?, objectRes: Any?, errorMessage: String?) {
                // As for the OTP request, a reply after the fragment is detached is ignored.
                if (!isAdded) return
                (mContext as DashboardActivity).hideProgress()
                if (objectRes != null) {
                    val response = objectRes as AppResponse<UserModel>
                    // On rejection, the server's message is shown and the screen closes;
                    // errorMessage must be non-null here.
                    if (response.status != 1) {
                        (mContext as DashboardActivity).showToast(mContext, errorMessage!!)
                        (mContext as DashboardActivity).onBackPressed()
                    } else {
                        // Only a verified OTP moves on to the location step.
                        checkUserCurrentLocation()
                    }
                }
            }
        })
    }

    /**
     * latitude and longitude are decimal strings; start and limit select the page, and every
     * caller in this class passes 0 and 20.
     */
    fun getWalletList(latitude: String, longitude: String, countryId: Int, start: Int, limit: Int) {
        // Offline, the no-internet panel replaces the list and cardFav is hidden, with no request
        // made.
        if (!(mContext as DashboardActivity).isNetworkAvailable(mContext)) {
            hideProgress()
            requireView().findViewById<View>(R.id.llNoInternet).visibility = View.VISIBLE
            requireView().findViewById<CardView>(R.id.cardFav).visibility = View.GONE
            return
        }
        showProgress()
        offerRes = WebServiceResponse.getInstance().getWalletList(latitude, longitude, countryId, start, limit, object : ServiceResponseListener {
            override fun serviceResponse(resStatus: Int?, objectRes: Any?, errorMessage: String?) {
                // The reply (or the cancel in onDestroy) can come after the view is gone.
                if (view == null) return
                // Hiding progress also hides the list, so each branch below decides what becomes
                // visible.
                hideProgress()
                if (objectRes != null) {
                    val response = objectRes as AppResponse<ArrayList<OfferModel>>
                    if (response.status != 1) {
                        requireView().findViewById<View>(R.id.llEmptyWallet).visibility = View.VISIBLE
                    } else {
                        // A successful reply with an empty DATA list is shown like a failed one;
                        // DATA must be non-null when status is 1.
                        if (response.DATA!!.size > 0) {
                            (requireView().findViewById(R.id.offersRecycler) as RecyclerView).visibility = View.VISIBLE
                            // Items replace what the list held, so a second load does not show
                            // them twice.
                            walletList.clear()
                            walletList.addAll(response.DATA!!)
                            mAdapter.notifyDataSetChanged()
                        } else {
                            requireView().findViewById<View>(R.id.llEmptyWallet).visibility = View.VISIBLE
                        }

                    }
                } else {
                    // A null reply, such as after a failed or cancelled call, also shows the
                    // empty-wallet panel.
                    requireView().findViewById<View>(R.id.llEmptyWallet).visibility = View.VISIBLE
                }
            }
        })
    }


    override fun onDestroy() {
        super.onDestroy()
        // Pending OTP and list requests are cancelled; their callbacks still run, with no reply,
        // and return when the fragment or its view is gone.
        walletRes?.cancel()
        offerRes?.cancel()
    }
}
