package com.leo.everyday

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.leo.server.JokeServer
import java.io.File
import java.net.URL
import me.iwf.photopicker.PhotoPickerActivity
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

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
        fail("timed out; last toast: " + toast())
    }

    /** The texts of a list's rows as shown, laid out the way the screen lays them. */
    fun texts(list: RecyclerView, id: Int): List<String> {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 8000)
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(id)?.text?.toString() }
    }

    /** What the server's store holds now, read through its own API. */
    fun api(path: String): JSONObject = JSON.parseObject(URL(MyApp.url + path).readText())

    fun joke(id: Int): JSONObject = api("joke/get?id=$id").getJSONObject("data")

    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
            Robolectric.buildActivity(type, intent ?: Intent(RuntimeEnvironment.getApplication(), type)).setup().get()

    /** Starts the activity that the given one asked for last, as Android would. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        org.junit.Assert.assertEquals(type.name, intent.component!!.className)
        return start(type, intent)
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun clipboard(): String = (MyApp.c!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    /** Pulls the list down as a user does, and waits until the answer is shown. */
    fun pullToRefresh(swipe: SwipeRefreshLayout) {
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        swipe.isRefreshing = true
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor { !swipe.isRefreshing }
    }

    /** Puts one of the server's pictures in the device's Pictures folder, where the picker looks. */
    fun photo(name: String): File = File("stubs/server/img/$name").copyTo(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name))

    /** Opens the picker screen that the activity asked for, taps the named picture and hands the answer back, as Android would. */
    fun pick(from: Activity, name: String) {
        val request = shadowOf(from).nextStartedActivityForResult
        org.junit.Assert.assertEquals(PhotoPickerActivity::class.java.name, request.intent.component!!.className)
        val picker = start(PhotoPickerActivity::class.java, request.intent)
        shadowOf(picker.listView).clickFirstItemContainingText(name)
        shadowOf(from).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    /** Taps the share of a picture that can't be shared: the user is told, and the dialog is gone. */
    fun assertShareFails(share: View) {
        val toasts = ShadowToast.shownToastCount()
        share.performClick()
        waitFor { ShadowToast.shownToastCount() > toasts }
        org.junit.Assert.assertEquals("分享失败, 请稍后重试!", toast())
        org.junit.Assert.assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    fun logIn(id: Int, nickname: String) {
        MyApp.uid = id
        MyApp.nickname = nickname
    }
}
