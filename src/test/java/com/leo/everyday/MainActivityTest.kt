package com.leo.everyday

import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class MainActivityTest : AppTest() {
    @Test
    fun startShowsJokesOfFirstTab() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.viewPager)
        waitFor { (pager.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.itemCount ?: 0) > 0 }
        val list = pager.findViewById<RecyclerView>(R.id.recyclerView)
        println(texts(list, R.id.content))
        assertTrue(list.adapter!!.itemCount > 0)
    }
}
