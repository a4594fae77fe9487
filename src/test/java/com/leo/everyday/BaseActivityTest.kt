/*
 * Checks the back swipe: a left-to-right drag sent as raw touch events finishes LoginActivity but
 * leaves MainActivity open.
 */
package com.leo.everyday

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BaseActivityTest : AppTest() {
    private fun swipeRight(activity: Activity) {
        val t = SystemClock.uptimeMillis()
        // Down, move and up events 20 ms apart drag 290 px to the right at a fixed height of 200,
        // so the movement is entirely horizontal.
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 150f, MotionEvent.ACTION_UP to 300f).forEachIndexed { i, (action, x) ->
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20L, action, x, 200f, 0))
        }
    }

    @Test
    fun swipeRightGoesBackWhereKept() {
        val login = start(LoginActivity::class.java)
        swipeRight(login)
        assertTrue(login.isFinishing)
        // the main screen turns it off
        val main = start(MainActivity::class.java)
        swipeRight(main)
        assertFalse(main.isFinishing)
    }
}
