/*
 * Tests the history screens against the JokeServer from AppTest. HistoryActivity lists the events
 * of one day, picked in a DatePickerDialog and then stepped with the pre and next buttons.
 * HistoryDetailActivity shows one entry with its neighbours and a saying. Titles are read with
 * AppTest.texts after a forced layout, and waitFor polls until the server's answers are shown. The
 * first test stops the server at its end to see how a failed refresh is reported.
 */
package com.leo.everyday

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class HistoryActivityTest : AppTest() {
    /**
     * texts lays the list out at 480 by 8000, so every row exists before its title is read.
     */
    private fun titles(activity: HistoryActivity) = texts(activity.findViewById(R.id.recyclerView), R.id.title)

    @Test
    fun pickDayThenStepAcrossMonthEnd() {
        val main = start(MainActivity::class.java)
        main.findViewById<View>(R.id.history).performClick()
        val activity = follow(main, HistoryActivity::class.java)
        activity.findViewById<View>(R.id.search).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // DatePicker months count from 0, so 4 is May and the day picked is May 1.
            updateDate(2025, 4, 1)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        waitFor { titles(activity) == listOf("首届世界博览会在伦敦开幕", "芝加哥工人大罢工") }
        // Stepping back from May 1 crosses the month end to April 30, as the subtitle then shows.
        activity.findViewById<View>(R.id.pre).performClick()
        waitFor { titles(activity) == listOf("华盛顿就任美国首任总统", "越南战争结束") }
        assertEquals("历史上的今天 4-30", activity.supportActionBar!!.subtitle)
        // pulling down loads the day again in place of the list
        pullToRefresh(activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout))
        // Still two rows after the pull, so the reload replaced the list instead of adding to it.
        assertEquals(2, titles(activity).size)
        activity.findViewById<View>(R.id.next).performClick()
        waitFor { titles(activity).firstOrNull() == "首届世界博览会在伦敦开幕" }
        // The second event of May 1, whose id is 5.
        activity.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val detail = shadowOf(activity).nextStartedActivity
        assertEquals(HistoryDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(5, detail.getIntExtra("id", 0))
        // a pull that fails stops turning
        server.stop()
        pullToRefresh(activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout))
        // pullToRefresh has already waited for the spinner to stop; the failure is reported by
        // this toast.
        assertEquals("加载出现问题,请重试", toast())
    }

    @Test
    fun detailShowsEntrySayingAndNeighbours() {
        // Entry 4 is opened directly with type 2, and the next link later passes the same type on.
        val activity = start(HistoryDetailActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), HistoryDetailActivity::class.java).putExtra("id", 4).putExtra("type", 2))
        waitFor { activity.findViewById<TextView>(R.id.art_title).text.isNotEmpty() }
        assertEquals("首届世界博览会在伦敦开幕", activity.findViewById<TextView>(R.id.art_title).text.toString())
        assertEquals("水晶宫里展出了来自各国的展品。", activity.findViewById<TextView>(R.id.content).text.toString().trim())
        assertEquals("越南战争结束", activity.findViewById<TextView>(R.id.tv_pre).text.toString())
        assertEquals("芝加哥工人大罢工", activity.findViewById<TextView>(R.id.tv_next).text.toString())
        val saying = "其实地上本没有路，走的人多了，也便成了路。 -- 鲁迅"
        // The saying closes the adage text, and a tap copies only the saying with its author.
        assertTrue(activity.findViewById<TextView>(R.id.adage).text.toString().endsWith(saying))
        activity.findViewById<View>(R.id.adage).performClick()
        assertEquals(saying, clipboard())
        shadowOf(activity).clickMenuItem(R.id.share)
        // Sharing opens a chooser whose inner intent carries the title, a newline and the content
        // as EXTRA_TEXT.
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("首届世界博览会在伦敦开幕\n水晶宫"))
        activity.findViewById<View>(R.id.tv_next).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(5, next.getIntExtra("id", 0))
        assertEquals(2, next.getIntExtra("type", 0))
        // Moving to a neighbour finishes this screen instead of keeping it under the next one.
        assertTrue(activity.isFinishing)
    }
}
