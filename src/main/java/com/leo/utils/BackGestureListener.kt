package com.leo.utils

import android.app.Activity
import android.view.GestureDetector
import android.view.MotionEvent

/**
 * A fling from left to right, longer than it is high, takes the activity back.
 */
class BackGestureListener(private val activity: Activity) : GestureDetector.SimpleOnGestureListener() {
    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        if (e1 == null) return false
        val dx = e2.x - e1.x
        if (dx > MIN_DISTANCE && Math.abs(dx) > Math.abs(e2.y - e1.y) * 2) {
            activity.onBackPressed()
            return true
        }
        return false
    }

    companion object {
        private const val MIN_DISTANCE = 100
    }
}
