// Stand-in for the tab strip over the joke pages (not served): one tab per title, a tap selects
// its page, and the current tab is shown in white on a darker ground.
package com.flyco.tablayout

import android.content.Context
import android.graphics.Color
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

class SlidingTabLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    fun setViewPager(viewPager: ViewPager, titles: Array<String>) {
        removeAllViews()
        titles.forEachIndexed { i, title ->
            val tab = TextView(context)
            tab.text = title
            tab.gravity = Gravity.CENTER
            tab.setOnClickListener { viewPager.currentItem = i }
            addView(tab, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = mark(position)
        })
        mark(viewPager.currentItem)
    }

    private fun mark(current: Int) {
        for (i in 0 until childCount) {
            val tab = getChildAt(i) as TextView
            tab.isSelected = i == current
            tab.setTextColor(if (i == current) Color.WHITE else Color.parseColor("#C5CAE9"))
            tab.setBackgroundColor(if (i == current) Color.parseColor("#303F9F") else Color.TRANSPARENT)
        }
    }
}
