/*
 * Robolectric tests for posting a new joke through MainActivity's add button against the
 * JokeServer that AppTest starts. open first taps add while logged out and checks that
 * LoginActivity is requested, then logs in as user 2 and taps again to reach AddActivity. Results
 * are read back through the server's own API, where newest asks joke/list for one row, and from
 * the server's uploads folder.
 */
package com.leo.everyday

import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * NATIVE graphics makes bitmap decoding and compressing produce real image bytes, which the upload
 * checks read.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AddActivityTest : AppTest() {
    private fun open(): AddActivity {
        val main = start(MainActivity::class.java)
        main.findViewById<View>(R.id.add).performClick()
        // logIn only sets MyApp fields, so this logged-out tap must come before it.
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        logIn(2, "小红")
        main.findViewById<View>(R.id.add).performClick()
        return follow(main, AddActivity::class.java)
    }

    /**
     * The single most recent joke on the server, which each post should have become.
     */
    private fun newest() = api("joke/list?offset=0&limit=1&pos=3").getJSONArray("data").getJSONObject(0)

    @Test
    fun postText() {
        val activity = open()
        activity.findViewById<View>(R.id.btn_save).performClick()
        // Saving with neither text nor a picture keeps the screen open and shows this toast.
        assertEquals("请添加内容或图片!", toast())
        activity.findViewById<EditText>(R.id.content).setText("新段子")
        activity.findViewById<View>(R.id.btn_save).performClick()
        // The screen finishes once the post is done, so waiting on isFinishing waits for the
        // server.
        waitFor { activity.isFinishing }
        assertEquals("新段子", newest().getString("content"))
        assertEquals(2, newest().getIntValue("uid"))
        // A text-only post stores an empty pic name.
        assertEquals("", newest().getString("pic"))
    }

    /** Picks the named picture in the picker and posts it; returns the picked file. */
    private fun postPicture(name: String): File {
        val activity = open()
        // The picture has to be in the Pictures folder before the picker opens.
        val picked = photo(name)
        activity.findViewById<View>(R.id.image).performClick()
        pick(activity, name)
        activity.findViewById<View>(R.id.btn_save).performClick()
        waitFor { activity.isFinishing }
        return picked
    }

    @Test
    fun postPictureAsScaledJpeg() {
        val picked = postPicture("dog.png")
        assertEquals(1, newest().getIntValue("type"))
        val uploaded = File(server.uploads, newest().getString("pic")).readBytes()
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the PNG was re-encoded as JPEG before
        // upload.
        assertEquals(0xFF.toByte(), uploaded[0])
        assertEquals(0xD8.toByte(), uploaded[1])
        // the copy made for the upload is gone, the picked picture stays
        assertEquals(0, File(MyApp.path).list()!!.size)
        assertTrue(picked.exists())
    }

    @Test
    fun postGifKeepsThePickedFile() {
        val picked = postPicture("funny.gif")
        // The GIF arrives byte for byte unchanged, so it was uploaded without re-encoding.
        assertTrue(File(server.uploads, newest().getString("pic")).readBytes().contentEquals(picked.readBytes()))
    }

    @Test
    fun tipStopsOnceKnown() {
        open()
        // not_know defaults to true and still reads true after the first visit.
        assertTrue(MyApp.perferences!!.getBoolean("not_know", true))
        val main = start(MainActivity::class.java)
        main.findViewById<View>(R.id.add).performClick()
        val activity = follow(main, AddActivity::class.java)
        // The tip shows as a Snackbar, so its action view exists only once it is on screen.
        waitFor { activity.window.decorView.findViewById<View>(android.support.design.R.id.snackbar_action) != null }
        activity.window.decorView.findViewById<View>(android.support.design.R.id.snackbar_action).performClick()
        // Tapping the action stores not_know as false.
        assertFalse(MyApp.perferences!!.getBoolean("not_know", true))
    }
}
