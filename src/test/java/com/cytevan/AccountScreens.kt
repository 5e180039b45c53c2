package com.cytevan

import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.cytevan.activity.DashboardActivity
import com.cytevan.activity.EnterMembershipActivity
import com.cytevan.activity.UserBirthdayActivity
import com.cytevan.activity.UserGenderActivity
import com.cytevan.activity.UserNationalityActivity
import com.cytevan.activity.UserSpendActivity
import com.cytevan.activity.UserStatusActivity
import com.cytevan.host.Host
import com.google.android.material.navigation.NavigationView

/** The user's hands on the signed-in side of the app, shared by AccountTest and ProfileTest. */
object AccountScreens {

    /** A new user signs in and goes through sign-up, skipping each step (picking [gender] if given), to the dashboard. */
    fun newUser(email: String, gender: Int? = null): DashboardActivity {
        Host.signIn(email, "Dana Lee")
        Host.next(EnterMembershipActivity::class.java).findViewById<View>(R.id.tvSkip).performClick()
        for (step in listOf(UserBirthdayActivity::class.java, UserNationalityActivity::class.java, UserGenderActivity::class.java,
                UserStatusActivity::class.java, UserSpendActivity::class.java)) {
            val screen = Host.next(step)
            if (step == UserGenderActivity::class.java && gender != null) {
                screen.findViewById<View>(gender).performClick()
                screen.findViewById<View>(R.id.tvSubmit).performClick()
            } else screen.findViewById<View>(R.id.tvSkip).performClick()
        }
        return Host.next(DashboardActivity::class.java)
    }

    /** Picks an item of the dashboard's drawer. */
    fun drawer(dash: DashboardActivity, item: Int) {
        dash.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        Host.idle()
    }

    fun current(dash: DashboardActivity): Fragment? = dash.supportFragmentManager.findFragmentById(R.id.container)

    fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /** The list's rows, laid out as on the screen. */
    fun rows(rv: RecyclerView): List<View> {
        rv.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(20000, MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 20000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /** The row showing [title] (as one of its texts, or as the first line of one). */
    fun row(rv: RecyclerView, title: String): View =
        rows(rv).firstOrNull { r -> texts(r).any { it == title || it.startsWith("$title\n") } }
            ?: throw AssertionError("No row shows $title: " + rows(rv).map { texts(it) })

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
