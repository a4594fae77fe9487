// Stand-in for Umeng analytics (not served; analytics are not rebuilt): records nothing.
package com.umeng.analytics

import android.content.Context

object MobclickAgent {
    fun onResume(context: Context) {}

    fun onPause(context: Context) {}
}
