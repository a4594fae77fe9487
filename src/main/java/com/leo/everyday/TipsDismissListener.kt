package com.leo.everyday

import android.view.View

// Stops the image tip from being shown again
object TipsDismissListener : View.OnClickListener {
    /**
     * This writes false under "not_know", the key that AddActivity.showTips reads, so the tip
     * stops showing.
     */
    override fun onClick(v: View?) {
        MyApp.pe!!.putBoolean("not_know", false)
        MyApp.pe!!.commit()
    }
}
