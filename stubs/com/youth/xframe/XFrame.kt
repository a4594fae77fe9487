// Stand-in for XFrame's entry point (not served): keeps the application context.
package com.youth.xframe

import android.content.Context

object XFrame {
    private lateinit var context: Context

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    fun getContext(): Context = context
}
