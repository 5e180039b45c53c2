package com.cytevan.animation

import android.app.Activity
import com.cytevan.R

class AnimatorClass {

    /*
    * Right to left animation of activity transition
    * */
    fun appearLeftAnimation(a: Activity) {
        // Incoming activity enters from the right while the current one leaves to the left.
        a.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    /*
  * Left to right animation of activity transition
  * */
    fun disappearLeftAnimation(a: Activity) {
        a.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    /*
  * Slide-up animation of activity transition
  * */
    fun appearTopAnimation(a: Activity) {
        // no_change keeps the outgoing activity still while the new one slides up over it.
        a.overridePendingTransition(R.anim.slide_up, R.anim.no_change)
    }

    /*
  * Slide-down animation of activity transition
  * */
    fun disappearTopAnimation(a: Activity) {
        // 0 gives the incoming activity no enter animation; only the current one slides down.
        a.overridePendingTransition(0, R.anim.slide_down)
    }


}
