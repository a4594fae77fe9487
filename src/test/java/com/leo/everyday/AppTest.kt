package com.leo.everyday

import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.leo.server.JokeServer
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs each test against a fresh server stand-in at the address the app is set to. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: JokeServer

    @Before
    fun startServer() {
        val port = RuntimeEnvironment.getApplication().getString(R.string.server).substringAfterLast(':').trimEnd('/').toInt()
        server = JokeServer(port)
        server.start()
    }

    @After
    fun stopServer() = server.stop()

    /** Lets the main thread run until the condition holds, as answers arrive from the server. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    /** The texts of a list's rows as shown, laid out the way the screen lays them. */
    fun texts(list: RecyclerView, id: Int): List<String> {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 8000)
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(id)?.text?.toString() }
    }
}
