/*
 * Tests JokeActivity, which shows one joke as the first row of a list followed by its paged
 * comments, against the JokeServer from AppTest. open starts the screen for an id and waits until
 * its joke field is filled from the server, and header reaches views in the row at position 0.
 * Votes, comments and shares are checked both on screen and through the server's API, and votes
 * also in MyApp.published and the table behind it. Failures are checked through toasts and through
 * XLog entries captured by ShadowLog.
 */
package com.leo.everyday

import android.content.Intent
import android.os.Environment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.beardedhen.androidbootstrap.AwesomeTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

class JokeActivityTest : AppTest() {
    private fun open(id: Int): JokeActivity {
        val activity = start(JokeActivity::class.java, Intent(RuntimeEnvironment.getApplication(), JokeActivity::class.java).putExtra("id", id))
        // joke is filled from the server's answer, so no row is read before it arrives.
        waitFor { activity.joke != null }
        return activity
    }

    private fun list(activity: JokeActivity) = activity.findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * The joke itself sits at position 0, ahead of the comments.
     */
    private fun header(activity: JokeActivity, id: Int) = list(activity).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(id)

    @Test
    fun showsJokeWithCommentsPaged() {
        val activity = open(1)
        val rows = list(activity)
        // texts also lays the list out, so the first content text is the joke's own.
        assertEquals(joke(1).getString("content"), (texts(rows, R.id.content)[0]))
        // the header and the first 10 comments; the last one shown asks for the rest
        waitFor { rows.adapter!!.itemCount == 13 }
        assertEquals("第1条评论：哈哈哈", texts(rows, R.id.content).last())
    }

    @Test
    fun commentNeedsLoginAndText() {
        var activity = open(2)
        activity.findViewById<EditText>(R.id.tv_comment).setText("好笑")
        activity.findViewById<Button>(R.id.save).performClick()
        // Logged out, saving a comment only asks for LoginActivity.
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        logIn(3, "老王")
        activity = open(2)
        activity.findViewById<Button>(R.id.save).performClick()
        // Empty text is refused with a toast.
        assertEquals("请输入评论内容!", toast())
        activity.findViewById<EditText>(R.id.tv_comment).setText("好笑")
        activity.findViewById<Button>(R.id.save).performClick()
        waitFor { toast() == "评论成功!" }
        // The server's comment count for joke 2 reads 2 after the post.
        assertEquals(2, joke(2).getIntValue("comment"))
        // The new comment appears at position 1, right under the joke, with the poster's nickname.
        waitFor { texts(list(activity), R.id.content).getOrNull(1) == "好笑" }
        assertEquals("老王", texts(list(activity), R.id.nickname)[1])
    }

    @Test
    fun voteOnceAndStayLockedWhenReopened() {
        val likes = joke(3).getIntValue("like")
        var activity = open(3)
        header(activity, R.id.like).performClick()
        // published holds 1 for a like and 0 for a low, keyed by joke id.
        waitFor { MyApp.published[3] == 1 }
        assertEquals(likes + 1, joke(3).getIntValue("like"))
        // After one vote the opposite button is no longer clickable.
        assertFalse(header(activity, R.id.low).isClickable)

        activity = open(6)
        header(activity, R.id.low).performClick()
        waitFor { MyApp.published[6] == 0 }
        // both votes are in the table, so a restart keeps them
        MyApp.published.clear()
        (RuntimeEnvironment.getApplication() as MyApp).onCreate()
        // The reload brings back jokes 3 and 6 with their vote types.
        assertEquals(mapOf(3 to 1, 6 to 0), MyApp.published)
        activity = open(6)
        assertFalse(header(activity, R.id.like).isClickable)
        // Reopened, joke 6 has both buttons locked because published already holds it.
        assertFalse(header(activity, R.id.low).isClickable)
    }

    @Test
    fun shareCopyAuthorAndPicture() {
        var activity = open(5)
        header(activity, R.id.share).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        // A text joke is shared as EXTRA_TEXT inside a chooser intent, and the server counts the
        // share.
        assertEquals(joke(5).getString("content"), chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        waitFor { joke(5).getIntValue("share") == 1 }
        header(activity, R.id.itemMore).performClick()
        // itemMore copies the joke's text to the clipboard.
        assertEquals(joke(5).getString("content"), clipboard())
        header(activity, R.id.item_title_layout).performClick()
        // The title area opens a screen for uid 1, the joke's author.
        assertEquals(1, shadowOf(activity).nextStartedActivity.getIntExtra("uid", 0))

        activity = open(4)
        header(activity, R.id.image).performClick()
        // Tapping the picture passes its file name as pic.
        assertEquals("dog.png", shadowOf(activity).nextStartedActivity.getStringExtra("pic"))
        // a picture is downloaded first, then shared as a file
        header(activity, R.id.share).performClick()
        // The picture is downloaded first, so the chooser appears only after a wait.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertNotNull(shared.getParcelableExtra(Intent.EXTRA_STREAM))
        assertEquals("image/jpeg", shared.type)
        waitFor { joke(4).getIntValue("share") == 5 }
    }

    @Test
    fun pictureShareThatFailsSaysSo() {
        // a gif is not among the types a share takes
        assertShareFails(header(open(13), R.id.share))
        // nor can a picture be written where a folder stands
        File(Environment.getExternalStorageDirectory(), "temp.jpg/x").mkdirs()
        assertShareFails(header(open(4), R.id.share))
    }

    @Test
    fun failedLoadsAreLogged() {
        val activity = open(1)
        // With the server stopped, both the next comment page and a new screen's load fail.
        server.stop()
        // the last comment shown asks for the next page
        texts(list(activity), R.id.content)
        waitFor { errors() == 1 }
        start(JokeActivity::class.java, Intent(RuntimeEnvironment.getApplication(), JokeActivity::class.java).putExtra("id", 2))
        waitFor { errors() == 2 }
    }

    /**
     * Counts XLog entries starting with "error code"; each failed load adds one.
     */
    private fun errors() = ShadowLog.getLogsForTag("XLog").count { it.msg.startsWith("error code") }

    @Test
    fun likeAComment() {
        val activity = open(1)
        val row = list(activity).findViewHolderForAdapterPosition(1)!!.itemView
        // Position 1 is the first comment, compared with the server's first comment at offset 0,
        // limit 1.
        val likes = api("joke/getComments?jid=1&offset=0&limit=1").getJSONArray("data").getJSONObject(0).getIntValue("like")
        row.findViewById<AwesomeTextView>(R.id.like).performClick()
        // The like stops being clickable once the server has answered.
        waitFor { !row.findViewById<AwesomeTextView>(R.id.like).isClickable }
        assertEquals(likes + 1, api("joke/getComments?jid=1&offset=0&limit=1").getJSONArray("data").getJSONObject(0).getIntValue("like"))
        // The shown text ends in the new count after a space.
        assertTrue(row.findViewById<TextView>(R.id.like).text.toString().endsWith(" ${likes + 1}"))
    }
}
