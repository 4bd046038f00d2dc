/*
 * Debounces clicks: isFastDoubleClick is true when under 1000 ms passed since the last accepted
 * click, and only accepted clicks reset the clock.
 */
package com.calnotra.bnewmusicplayer.autil

object G_ClickDurationUtil {
    private var lastClickTime: Long = 0
    private val MIN_CLICK_DELAY_TIME = 1000

    val isFastDoubleClick: Boolean
        get() {
            val curClickTime = System.currentTimeMillis()
            val timeD = curClickTime - lastClickTime
            // With clicks at 0, 500 and 1200 ms, the second returns true without updating, the
            // third returns false; a 0 ms gap counts as not fast.
            if (timeD in 1..(MIN_CLICK_DELAY_TIME - 1)) {
                return true
            }
            lastClickTime = curClickTime
            return false
        }


}
