/*
 * Hosts the main screen after login: it applies the saved day or night theme, shows
 * DashboardFragment in the container and swaps in other fragments chosen from the navigation
 * drawer. The fields isHome, fragment and pagerPosition together decide which options menu is
 * shown, what the toolbar title is and whether the toolbar is transparent or coloured. On start it
 * registers four launcher shortcuts. It reads the shortcut or registration extras from its own
 * intent. When online, it asks the web service for the user profile, the pop-up list and an
 * advertising-id update. Back presses go first to the drawer, then to removeFragment.
 */
package com.cytevan.activity

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Color
import android.graphics.drawable.Icon
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment

import com.fenixcash.listener.AlertDialogListener
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.material.navigation.NavigationView
import com.cytevan.BaseActivity
import com.cytevan.R
import com.cytevan.dialog.DynamicPopUpDialog
import com.cytevan.dialog.InternetDialog
import com.cytevan.dialog.WelcomeDialog
import com.cytevan.fragment.DashboardFragment
import com.cytevan.fragment.EditProfileFragment
import com.cytevan.fragment.MyFavouritesFragment
import com.cytevan.fragment.MyWalletFragment
import com.cytevan.fragment.RecommendOutletFragment
import com.cytevan.fragment.RedemptionHistoryFragment
import com.cytevan.listener.FragmentRefreshListener
import com.cytevan.listener.MembershipListener
import com.cytevan.listener.ScrollListener
import com.cytevan.listener.ServiceResponseListener
import com.cytevan.model.PopUpModel
import com.cytevan.model.UserModel
import com.cytevan.network.AppResponse
import com.cytevan.network.WebServiceResponse
import com.cytevan.prefs.Prefs
import com.cytevan.utils.ThemeHelper

import kotlinx.android.synthetic.main.activity_dashboard.*

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Date
import java.util.Stack

class DashboardActivity : BaseActivity() , ScrollListener, MembershipListener, NavigationView.OnNavigationItemSelectedListener{

    /**
     * Dashboard pager position, written from outside this class. scrollStateChanged keeps the
     * toolbar transparent only while it is 0, and every return to the dashboard resets it to 0.
     */
    var pagerPosition = 0
    var locationEnable = false
    private lateinit var mContext: Context
    /**
     * The fragment now in the container. Each drawer handler checks its type, so tapping the
     * screen already shown does nothing.
     */
    private lateinit var fragment: Fragment
    /**
     * Picks the options menu: true inflates search_menu and false inflates more_menu. Every change
     * is followed by invalidateOptionsMenu so onCreateOptionsMenu runs again.
     */
    private var isHome = false
    /**
     * Starting tab passed to DashboardFragment under the "CurrentItem" key. It stays 0 unless the
     * launch came from a shortcut.
     */
    private var currentItem = 0
    /**
     * Back stack read by removeFragment. addFragment pushes onto it only when its isReplace
     * argument is true.
     */
    private val stack = Stack<Fragment>()
    var isPermissionAllow = true
    var categoryId: String = ""
    var subCategoryId: String = ""
    private var fragmentRefreshListener: FragmentRefreshListener? = null

    /**
     * Index of the next popUpList entry to show. showDialog stops once it reaches the list size.
     */
    private var popUp: Int = 0
    /**
     * Assigned in showDialog before show, so the click listener's dismiss refers to the dialog it
     * was created with.
     */
    private lateinit var popUpDialog: DynamicPopUpDialog
    private var popUpList = ArrayList<PopUpModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Night mode is applied before setContentView so the layout is inflated with the chosen
        // theme.
        if (Prefs(this).isNightMode) {
            ThemeHelper.applyTheme("dark")
            Log.e("Night Mode","Night Mode")
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else {
            ThemeHelper.applyTheme("light")
            Log.e("Light Mode","Light Mode")
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
        setContentView(R.layout.activity_dashboard)
        mContext = this
        setToolbar()

        // The getColor overload that takes a theme exists from API 23. Older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setTitleWithColor("UAE", this.mContext.resources.getColor(R.color.white, null))
        } else {
            setTitleWithColor("UAE", this.mContext.resources.getColor(R.color.white))
        }
        init()
        createShortcut()

        // The three requests start only when online. getUserProfile and getPopUpInfo would
        // otherwise each show InternetDialog themselves.
        if (isNetworkAvailable(mContext)) {
            GetAdvertisingId().execute()
            getUserProfile()
            getPopUpInfo()
        }

    }

    /**
     * Reads the launch extras (shortcut tab and welcome message), then shows the dashboard, sets
     * the title and wires up the drawer and the theme switch.
     */
    private fun init() {
        val extras = intent.extras
        if (extras != null) {

            // getBoolean returns false when the key is absent, so an ordinary launch skips the
            // welcome dialog.
            val isFromRegister = extras.getBoolean("FromRegister")

            if (extras.getBoolean("IsFromShortcut")) {
                val code = extras.getString("Offers")
                // Maps a shortcut's Offers extra to the dashboard tab: Dining 1, Leisure 2, Retail
                // 3, Wellness 4, each one further on for country code 10, whose Drinks tab follows
                // Dining (as in HomeFragment). A missing or unknown value gives 0, because equals on
                // a null String? returns false.
                currentItem = when {
                    code.equals("Dining", ignoreCase = true) -> 1
                    code.equals("Leisure", ignoreCase = true) -> 2
                    code.equals("Retail", ignoreCase = true) -> 3
                    code.equals("Wellness", ignoreCase = true) -> 4
                    else -> 0
                }
                // Example: "Retail" gives 3, and with country code 10 it becomes 4. "Dining" gives
                // 1 and stays 1 in every country because of the > 1 test.
                if (currentItem > 1 && Prefs(this).countryCode == 10) currentItem++
                object : CountDownTimer(2000, 1000) {
                    override fun onTick(millisUntilFinished: Long) {

                    }

                    override fun onFinish() {

                    }
                }.start()
            }
            if (isFromRegister) {
                val message = extras.getString("Message")
                if (message!!.isNotEmpty()) {
                    WelcomeDialog(mContext, message!!).show()
                }
            }
        }
        // The dashboard is the first fragment shown, added without animation and with isReplace
        // false.
        fragment = DashboardFragment()
        val bundle = Bundle()
        showLogo(View.GONE)
        // A fully transparent ARGB colour lets the dashboard show through the toolbar. Every other
        // fragment gets toolbar_color.
        toolbar.setBackgroundColor(Color.parseColor("#00000000"))
        bundle.putInt("CurrentItem", currentItem)
        fragment.arguments = bundle
        addFragment(fragment, false, false)
        isHome = true
        invalidateOptionsMenu()

        // Toolbar title from the stored country code: 10 gives "AE", 12 "OM", 113 "IN", 31 "BH",
        // and any other code falls back to "AE". addFragment applies the same mapping.
        if (Prefs(mContext).countryCode==10){
            setToolbarTitle("AE")
         }else{
            if(Prefs(mContext).countryCode==12){
                setToolbarTitle("OM")
            }else{
                if(Prefs(mContext).countryCode==113){
                    setToolbarTitle("IN")
                }else{
                    if(Prefs(mContext).countryCode==31){
                        setToolbarTitle("BH")
                    }else{
                        setToolbarTitle("AE")
                    }
                }
            }
        }

        drawerSetup()

        // Switching the theme restarts the activity without animation
        switchTheme.setOnCheckedChangeListener(object :CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
               // isPressed passes only changes made by the user's touch. Without it, the isChecked
               // assignment at the end of init would finish and restart the activity again on
               // every launch.
               if(buttonView!!.isPressed){
                   if (isChecked){
                       ThemeHelper.applyTheme("dark")
                       Prefs(mContext).isNightMode = true
                       intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                       // finish followed by startActivity relaunches with this activity's own
                       // intent, extras included, so the new onCreate reads the updated
                       // isNightMode.
                       finish()
                       startActivity(intent)
                   }else{
                       ThemeHelper.applyTheme("light")
                       Prefs(mContext).isNightMode = false
                       intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                       finish()
                       startActivity(intent)
                   }
               }
            }

        })
       // Runs after the listener is attached, and the isPressed check keeps this assignment from
       // restarting the activity.
       switchTheme.isChecked=Prefs(mContext).isNightMode
    }

    /**
     * With the toggle's indicator disabled and the navigation icon cleared, the toolbar shows no
     * drawer button. The drawer is opened from the actionProfile menu item and closed at
     * GravityCompat.END.
     */
    private fun drawerSetup() {
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowHomeEnabled(false)
        toolbar.navigationIcon = null
        val toggle = ActionBarDrawerToggle(
            this, drawerView, toolbar
        , R.string.drawer_open, R.string.close_drawer)
        drawerView.addDrawerListener(toggle)
        toggle.setDrawerIndicatorEnabled(false)
        toggle.syncState()

        nav_view.setNavigationItemSelectedListener(this)
        // A null tint list leaves the drawer icons in their own drawable colours.
        nav_view.itemIconTintList = null

    }

    /**
     * On API 25 and up, registers four dynamic shortcuts. Each one relaunches this activity with
     * IsFromShortcut and an Offers value, which init maps to a dashboard tab.
     */
    private fun createShortcut() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            val shortcutManager = getSystemService(ShortcutManager::class.java)

            val intentDining = Intent(applicationContext, DashboardActivity::class.java)
            intentDining.putExtra("IsFromShortcut", true)
            intentDining.putExtra("Offers", "Dining")
            // ShortcutInfo rejects a shortcut intent that has no action, hence ACTION_VIEW on each
            // one.
            intentDining.action = Intent.ACTION_VIEW
            val diningShortcut = ShortcutInfo.Builder(this, "shortcut1")
                .setIntent(intentDining)
                .setShortLabel(getString(R.string.dining_offers))
                .setLongLabel(getString(R.string.dining_offers))
                .setDisabledMessage("Login to open this")
                .setIcon(Icon.createWithResource(this, R.drawable.ic_dining_selected))
                .build()

            val intentLeisure = Intent(applicationContext, DashboardActivity::class.java)
            intentLeisure.putExtra("IsFromShortcut", true)
            intentLeisure.putExtra("Offers", "Leisure")
            intentLeisure.action = Intent.ACTION_VIEW
            val leisureShortcut = ShortcutInfo.Builder(this, "shortcut2")
                .setIntent(intentLeisure)
                .setShortLabel(getString(R.string.leisure_offers))
                .setLongLabel(getString(R.string.leisure_offers))
                .setDisabledMessage("Login to open this")
                .setIcon(Icon.createWithResource(this, R.drawable.ic_leisure_selected))
                .build()


            val intentRetail = Intent(applicationContext, DashboardActivity::class.java)
            intentRetail.putExtra("IsFromShortcut", true)
            intentRetail.putExtra("Offers", "Retail")
            intentRetail.action = Intent.ACTION_VIEW
            val retailShortcut = ShortcutInfo.Builder(this, "shortcut3")
                .setIntent(intentRetail)
                .setShortLabel(getString(R.string.retail_offers))
                .setLongLabel(getString(R.string.retail_offers))
                .setDisabledMessage("Login to open this")
                .setIcon(Icon.createWithResource(this, R.drawable.ic_retail_selected))
                .build()

            val intentWellness = Intent(applicationContext, DashboardActivity::class.java)
            intentWellness.putExtra("IsFromShortcut", true)
            intentWellness.putExtra("Offers", "Wellness")
            intentWellness.action = Intent.ACTION_VIEW
            val wellnessShortcut = ShortcutInfo.Builder(this, "shortcut4")
                .setIntent(intentWellness)
                .setShortLabel(getString(R.string.wellness_offers))
                .setLongLabel(getString(R.string.wellness_offers))
                .setDisabledMessage("Login to open this")
                .setIcon(Icon.createWithResource(this, R.drawable.ic_wellness_selected))
                .build()

            // Assigning dynamicShortcuts replaces the whole dynamic set, so running onCreate again
            // re-registers the same four ids.
            shortcutManager!!.dynamicShortcuts = Arrays.asList(
                diningShortcut, leisureShortcut
                , retailShortcut, wellnessShortcut
            )

        }

    }

    /**
     * Fragment items swap the container only when the current fragment is of another type, while
     * the other items start activities or open help. The drawer closes in every case, and
     * returning false leaves the tapped item unmarked as selected.
     */
    override fun onNavigationItemSelected(menu: MenuItem): Boolean {
        when (menu.itemId) {

        R.id.actionBuyMembership -> {
                startActivityWithAnim(Intent(this, BuyMembershipActivity::class.java),false)
            }
            R.id.actionFavourite -> {
                if (fragment !is MyFavouritesFragment) {
                    isHome = false
                    showLogo(View.VISIBLE)
                    toolbar.setBackgroundColor(resources.getColor(R.color.toolbar_color))
                    invalidateOptionsMenu()
                    fragment = MyFavouritesFragment()
                    addFragment(fragment, false, true)
                }
            }
            // Going home resets pagerPosition and CurrentItem to 0, so the dashboard opens on its
            // first tab with a transparent toolbar and no animation.
            R.id.actionHome -> {
                if (fragment !is DashboardFragment) {
                    isHome = true
                    invalidateOptionsMenu()
                    fragment = DashboardFragment()
                    showLogo(View.GONE)
                    toolbar.setBackgroundColor(Color.parseColor("#00000000"))
                    pagerPosition = 0
                    val bundle = Bundle()
                    bundle.putInt("CurrentItem", 0)
                    fragment.arguments = bundle
                    addFragment(fragment, false, false)
                }
            }
            R.id.actionRecommend -> {
                if (fragment !is RecommendOutletFragment) {
                    isHome = false
                    showLogo(View.VISIBLE)
                    toolbar.setBackgroundColor(resources.getColor(R.color.toolbar_color))
                    invalidateOptionsMenu()
                    fragment = RecommendOutletFragment()
                    addFragment(fragment, false, true)
                }
            }
            R.id.actionMyProfile -> {
                if (fragment !is EditProfileFragment) {
                    isHome = false
                    showLogo(View.VISIBLE)
                    toolbar.setBackgroundColor(resources.getColor(R.color.toolbar_color))
                    invalidateOptionsMenu()
                    fragment = EditProfileFragment()
                    addFragment(fragment, false, true)
                }
            }
            R.id.actionMyWallet -> {
                if (fragment !is MyWalletFragment) {
                    isHome = false
                    showLogo(View.VISIBLE)
                    toolbar.setBackgroundColor(resources.getColor(R.color.toolbar_color))
                    invalidateOptionsMenu()
                    fragment = MyWalletFragment()
                    addFragment(fragment, false, true)
                }
            }
            R.id.actionWork -> {
                val intent = Intent(this, HowItWorksActivity::class.java)
                    .putExtra("IsFromRegister", false)
                startActivityWithAnim(intent,false)
            }
            R.id.actionNeedHelp -> {
                checkContactAddedOrNot(mContext,"Hi, I need help with the TravellerPass app.")
            }
            R.id.actionHistory -> {
                if (fragment !is RedemptionHistoryFragment) {
                    isHome = false
                    showLogo(View.VISIBLE)
                    toolbar.setBackgroundColor(resources.getColor(R.color.toolbar_color))
                    invalidateOptionsMenu()
                    fragment = RedemptionHistoryFragment()
                    addFragment(fragment, false, true)
                }
            }
            R.id.actionTerms -> {
                val intent = Intent(this, TermsConditionActivity::class.java)
                startActivityWithAnim(intent,false)
            }

        }
        drawerView.closeDrawer(GravityCompat.END)
        return false
    }


    fun setFragmentRefreshListener(refreshListener: FragmentRefreshListener) {
        this.fragmentRefreshListener = refreshListener
    }

   override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (isHome) {
            menuInflater.inflate(R.menu.search_menu, menu)

        } else {
            menuInflater.inflate(R.menu.more_menu, menu)
        }
        return true
    }

   /**
    * The return inside each branch leaves the method directly. Any other item gives false so the
    * framework can handle it.
    */
   override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            R.id.actionSearch -> {
                startActivityWithAnim(Intent(mContext,SearchActivity::class.java),false)
                return true
            }
            R.id.actionProfile -> {
                hideKeyboard()
                drawerView.openDrawer( nav_view)
                return true
            }
            else ->
                false
        }
    }


    /**
     * Scrolling up always gives a solid toolbar. Scrolling down leaves it transparent only at
     * pager position 0; for example, with pagerPosition 2, scrolling down still gives
     * toolbar_color.
     */
    override fun scrollStateChanged(isScrollUp: Boolean) {
        if (isScrollUp) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                toolbar.setBackgroundColor(resources.getColor(R.color.toolbar_color, null))
            } else {
                toolbar.setBackgroundColor(resources.getColor(R.color.toolbar_color))
            }

        } else {
            if (pagerPosition == 0) {
                toolbar.setBackgroundColor(Color.parseColor("#00000000"))
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    toolbar.setBackgroundColor(resources.getColor(R.color.toolbar_color, null))
                } else {
                    toolbar.setBackgroundColor(resources.getColor(R.color.toolbar_color))
                }
            }
        }
    }

    /**
     * Sets the title (the country-code mapping for DashboardFragment, empty for anything else),
     * records the fragment as current, then commits the swap. isReplace only decides whether the
     * fragment is pushed on the stack.
     */
    private fun addFragment(fragment: Fragment, isReplace: Boolean, isAnimation: Boolean) {

        if (isReplace) {
            stack.push(fragment)
        }
        if (fragment is DashboardFragment) {
            if (Prefs(mContext).countryCode==10){
                setToolbarTitle("AE")
            }else{
                if(Prefs(mContext).countryCode==12){
                    setToolbarTitle("OM")
                }else{
                    if(Prefs(mContext).countryCode==113){
                        setToolbarTitle("IN")
                    }else{
                        if(Prefs(mContext).countryCode==31){
                            setToolbarTitle("BH")
                        }else{
                            setToolbarTitle("AE")
                        }
                    }
                }
            }
        } else {
            setToolbarTitle("")
        }
        this.fragment = fragment
        replaceFragment(fragment, isAnimation, false)

    }

    /**
     * Replaces the fragment in the container, optionally animating the transition
     *
     * @param fragment Fragment to show in the activity
     */
    private fun replaceFragment(fragment: Fragment?, isAnimation: Boolean, isBackFromLast: Boolean) {

        val transaction = supportFragmentManager.beginTransaction()
        if (isAnimation) {
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
        }
        // If both flags are true, this second setCustomAnimations call overrides the first, so the
        // slide-from-left pair wins.
        if (isBackFromLast) {
            transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        }
        transaction.replace(R.id.container, fragment!!)
        // commit schedules the transaction on the main thread rather than running it at once.
        transaction.commit()
    }

    /**
     * Back navigation has three cases. With two or more stacked fragments, it shows the one below
     * the top, sliding in from the left. On the dashboard, it asks before finishing. On any other
     * screen, it rebuilds the dashboard on tab 0 with the forward slide.
     */
    private fun removeFragment() {
        if (stack.size > 1) {
            // The element below the top is read before pop. For example, a stack [A, B, C] shows B
            // and leaves [A, B].
            val f = stack.elementAt(stack.size - 2)
            stack.pop()
            fragment = f
            setToolbarTitle("")
            replaceFragment(f, false, true)
        } else {
            if (fragment is DashboardFragment) {
                // Only a positive answer finishes the activity; Cancel keeps the dashboard open.
                alertDialog("Alert !", "Are you sure want to exit the app?",object : AlertDialogListener{
                    override fun alertDialog(isPositiveClick: Boolean) {
                        if (isPositiveClick) {
                            finish()
                        }
                    }
                }, "Yes", "Cancel")
            } else {
                isHome = true
                invalidateOptionsMenu()
                fragment = DashboardFragment()
                pagerPosition = 0
                val bundle = Bundle()
                bundle.putInt("CurrentItem", 0)
                showLogo(View.GONE)
                toolbar.setBackgroundColor(Color.parseColor("#00000000"))
                fragment.arguments = bundle
                addFragment(fragment, false, true)
                if (Prefs(mContext).countryCode==10){
                    setToolbarTitle("AE")
                }else{
                    if(Prefs(mContext).countryCode==12){
                        setToolbarTitle("OM")
                    }else{
                        if(Prefs(mContext).countryCode==113){
                            setToolbarTitle("IN")
                        }else{
                            if(Prefs(mContext).countryCode==31){
                                setToolbarTitle("BH")
                            }else{
                                setToolbarTitle("AE")
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows popUpList entries one at a time. The dialog's listener advances popUp, dismisses the
     * dialog and calls showDialog again, so three entries show indices 0, 1 and 2 and the chain
     * stops at 3.
     */
    private fun showDialog() {
        if (popUp < popUpList.size) {
            val popUpModel = popUpList[popUp]
            val cancelTourListener = object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    popUp += 1
                    popUpDialog.dismiss()
                    showDialog()
                }
            }

            popUpDialog = DynamicPopUpDialog(mContext, popUpModel, cancelTourListener)
            // Not cancelable, so only the dialog's own click listener moves the chain forward.
            popUpDialog.setCancelable(false)
            popUpDialog.show()
        }

    }

    /**
     * Sends the advertising id and ignores the reply. A null id is passed on as it is.
     */
    private fun updateUDID(UDID: String?) {
        WebServiceResponse.getInstance().updateUDID(UDID, object : ServiceResponseListener {
            override fun serviceResponse(resStatus: Int?, objectRes: Any?, errorMessage: String?) {
            }

        })
    }

    /**
     * When offline, it shows InternetDialog and sends nothing. When online, the reply is ignored.
     */
    private fun updateEndPointForNotification(deviceToken: String?, uniqueId: String?){
        if (!isNetworkAvailable(mContext)) {
            InternetDialog(mContext).show()
            return
        }
        WebServiceResponse.getInstance().updateEndPoint(deviceToken,uniqueId,object :ServiceResponseListener{
            override fun serviceResponse(resStatus: Int?, objectRes: Any?, errorMessage: String?) {
            }

        })

    }

    /**
     * Fetches the user data and sets the visibility of the Buy Membership drawer item from
     * dExpiredDate. An empty date leaves the item unchanged, and a reply without DATA shows
     * errorMessage as a toast.
     */
    private fun getUserProfile() {

        if (!isNetworkAvailable(mContext)) {
            InternetDialog(mContext).show()
            return
        }

        WebServiceResponse.getInstance().getUserData(object :ServiceResponseListener{
            override fun serviceResponse(resStatus: Int?, objectRes: Any?, errorMessage: String?) {
                hideProgress()
                if (objectRes != null) {
                    val response = objectRes as AppResponse<*>
                    if (response.DATA != null) {
                        val model = response.DATA as UserModel
                        if (!TextUtils.isEmpty(model.dExpiredDate)) {
                            val dateFormat =
                                SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                            // Parsed with the device's default time zone. An expiry already passed
                            // shows the item, and one still ahead hides it.
                            val expDate: Date = dateFormat.parse(model.dExpiredDate)
                            val date = Date()
                            if (date.after(expDate)) {
                                val nav_Menu = nav_view.menu
                                nav_Menu.findItem(R.id.actionBuyMembership).isVisible = true
                            } else {
                                val nav_Menu: Menu = nav_view.getMenu()
                                nav_Menu.findItem(R.id.actionBuyMembership).setVisible(false)
                            }
                        }
                    } else {
                        showToast(mContext, errorMessage!!)
                    }
                }
            }

        })
    }

    /**
     * Shows progress and requests pop-ups for the stored country code. On status 1, it appends
     * them and starts the showDialog chain from the current popUp index.
     */
    private fun getPopUpInfo() {

        if (!isNetworkAvailable(mContext)) {
            InternetDialog(mContext).show()
            return
        }

        showProgress(mContext)
        WebServiceResponse.getInstance().getPopUpInfo(Prefs(mContext).countryCode,object :ServiceResponseListener{
            override fun serviceResponse(resStatus: Int?, objectRes: Any?, errorMessage: String?) {
                hideProgress()
                if (objectRes != null) {
                    val response = objectRes as AppResponse<*>
                    val status = response.status
                    if (status != null && status == 1) {
                        // DATA is cast to a collection of PopUpModel without a runtime element
                        // check.
                        @Suppress("UNCHECKED_CAST")
                        popUpList.addAll(response.DATA!! as Collection<PopUpModel>)
                        showDialog()
                    }
                }
            }

        })
    }

    /**
     * Reads the advertising id off the main thread and passes it to both update calls. The result
     * is that id, or an empty string when none could be read.
     */
    private inner class GetAdvertisingId : AsyncTask<Void, Void, String>() {

        override fun doInBackground(vararg params: Void?): String {
            var info: AdvertisingIdClient.Info? = null
            // Each caught exception leaves info null, and the code below still runs with it.
            try {
                info = AdvertisingIdClient.getAdvertisingIdInfo(mContext)
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: GooglePlayServicesRepairableException) {
                e.printStackTrace()
            } catch (e: GooglePlayServicesNotAvailableException) {
                e.printStackTrace()
            }

            try {
                // Runs on the background thread, unlike updateEndPointForNotification, which is
                // posted to the UI thread.
                updateUDID(info?.id)
                // On the main thread: offline, it shows a dialog.
                runOnUiThread { updateEndPointForNotification(Prefs(mContext).deviceToken,info?.id) }
                info?.isLimitAdTrackingEnabled
                // A null info or id makes !! throw NullPointerException, which the catch below
                // turns into an empty result.
                return info?.id!!
            } catch (e: NullPointerException) {
                e.printStackTrace()
                return ""
            }

        }
    }

    /**
     * Back from another screen (a membership bought there), the expiry is read again.
     */
    override fun onRestart() {
        super.onRestart()
        getUserProfile()
    }

    /**
     * Back first closes an open drawer. Only with the drawer closed does removeFragment navigate.
     */
    override fun onBackPressed() {
        if (this.drawerView!!.isDrawerOpen(nav_view)) {
            this.drawerView!!.closeDrawer(GravityCompat.END)
        } else {
           removeFragment()

        }
    }

    /**
     * Called through MembershipListener: true shows Buy Membership and false hides it, the same
     * effect the expiry check in getUserProfile has.
     */
    override fun changeMambership(isMembershipChanged: Boolean) {
        if (isMembershipChanged){
            val nav_Menu = nav_view.menu
            nav_Menu.findItem(R.id.actionBuyMembership).isVisible = true
        }else{
            val nav_Menu: Menu = nav_view.getMenu()
            nav_Menu.findItem(R.id.actionBuyMembership).setVisible(false)
        }
    }
}
