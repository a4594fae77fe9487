/*
 * Tests JokeListActivity, reached from MainActivity's drawer item nav_public while logged in as
 * user 1, against the JokeServer from AppTest. The list mixes joke rows with ad rows of layout
 * list_ad. row forces a layout through texts, so the holder at a position exists before its views
 * are tapped. Checks cover paging and refresh, votes kept across a re-run of MyApp.onCreate, and
 * the share, copy, comment, author and picture actions of a row.
 */
package com.leo.everyday

import android.content.Intent
import android.support.design.widget.NavigationView
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class JokeListActivityTest : AppTest() {
    private fun myJokes(): JokeListActivity {
        logIn(1, "小明")
        val main = start(MainActivity::class.java)
        // performIdentifierAction runs the drawer item's handler as a tap would.
        main.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.nav_public, 0)
        val activity = follow(main, JokeListActivity::class.java)
        // Every test starts only after the first page has arrived.
        waitFor { list(activity).adapter!!.itemCount > 0 }
        return activity
    }

    private fun list(activity: JokeListActivity) = activity.findViewById<RecyclerView>(R.id.recyclerView)

    private fun row(activity: JokeListActivity, position: Int): View {
        // Without a layout, findViewHolderForAdapterPosition can return null for rows not yet
        // bound.
        texts(list(activity), R.id.content)
        return list(activity).findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun myJokesPageWithAdSlotsAndRefresh() {
        val activity = myJokes()
        // The subtitle is the logged-in nickname set by logIn.
        assertEquals("小明", activity.supportActionBar!!.subtitle)
        // user 1 has 11 jokes: a full page of 10 with slots at 3 and 9, then the 11th
        assertEquals(R.layout.list_ad, list(activity).adapter!!.getItemViewType(3))
        assertEquals(R.layout.list_ad, list(activity).adapter!!.getItemViewType(9))
        // Ad rows have no content text, so this counts jokes across both pages.
        waitFor { texts(list(activity), R.id.content).size == 11 }
        // Joke 1 comes last, so the rows run from joke 11 down to joke 1.
        assertEquals(joke(1).getString("content"), texts(list(activity), R.id.content).last())
        pullToRefresh(activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout))
        // The count stays the same after the pull, so the refresh replaced the rows instead of
        // adding to them.
        assertEquals(12, list(activity).adapter!!.itemCount)
        // with no server the pull stops turning, and the list stays
        server.stop()
        pullToRefresh(activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout))
        // A failed pull leaves the rows in place.
        assertEquals(12, list(activity).adapter!!.itemCount)
    }

    @Test
    fun rowVotesSurviveRestart() {
        var activity = myJokes()
        val likes = joke(11).getIntValue("like")
        // Row 0 is joke 11 and row 1 is joke 10.
        row(activity, 0).findViewById<View>(R.id.like).performClick()
        waitFor { joke(11).getIntValue("like") == likes + 1 }
        row(activity, 1).findViewById<View>(R.id.low).performClick()
        waitFor { MyApp.published[10] == 0 }
        // Clearing the map and re-running onCreate shows the votes come back from the table, not
        // from memory.
        MyApp.published.clear()
        (RuntimeEnvironment.getApplication() as MyApp).onCreate()
        activity = myJokes()
        // Both rows have both vote buttons locked after the reload.
        for (position in 0..1) {
            assertFalse(row(activity, position).findViewById<View>(R.id.like).isClickable)
            assertFalse(row(activity, position).findViewById<View>(R.id.low).isClickable)
        }
        assertEquals(1, MyApp.published[11])
    }

    @Test
    fun rowActions() {
        val activity = myJokes()
        val row = row(activity, 0)
        row.findViewById<View>(R.id.share).performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(joke(11).getString("content"), shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(2, joke(11).getIntValue("share"))
        row.findViewById<View>(R.id.itemMore).performClick()
        assertEquals(joke(11).getString("content"), clipboard())
        // The comment button and a tap on the row both pass the joke's id 11.
        row.findViewById<View>(R.id.comment).performClick()
        assertEquals(11, shadowOf(activity).nextStartedActivity.getIntExtra("id", 0))
        row.findViewById<View>(R.id.item_title_layout).performClick()
        // The title area passes uid 1, the author.
        assertEquals(1, shadowOf(activity).nextStartedActivity.getIntExtra("uid", 0))
        row.performClick()
        assertEquals(11, shadowOf(activity).nextStartedActivity.getIntExtra("id", 0))
        // a picture joke: the picture opens the viewer, and sharing downloads it first
        val picture = row(activity, 2)
        picture.findViewById<View>(R.id.image).performClick()
        // Row 2 is a picture joke whose file is cat.png.
        assertEquals("cat.png", shadowOf(activity).nextStartedActivity.getStringExtra("pic"))
        picture.findViewById<View>(R.id.share).performClick()
        // The picture is downloaded before the chooser opens, so its file is attached as
        // EXTRA_STREAM.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertNotNull(shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra(Intent.EXTRA_STREAM))
    }
}
