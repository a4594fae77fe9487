// Stand-in for XFrame's XLog (not served): writes to the Android log.
package com.youth.xframe.utils.log

import android.util.Log

object XLog {
    private const val TAG = "XLog"

    fun i(msg: String?, vararg args: Any?) {
        Log.i(TAG, listOf(msg, *args).joinToString(" "))
    }

    fun e(msg: String?, vararg args: Any?) {
        Log.e(TAG, listOf(msg, *args).joinToString(" "))
    }
}
