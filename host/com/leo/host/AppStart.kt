// The host's part of the start command (see README): starts the server stand-in and the app in
// Robolectric as Android would, lets the first tab load, prints what it shows and saves a
// screenshot to target/screenshot.png. It is no test and stays out of the plain test run.
package com.leo.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.leo.everyday.MainActivity
import com.leo.everyday.R
import com.leo.server.JokeServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        val port = RuntimeEnvironment.getApplication().getString(R.string.server).substringAfterLast(':').trimEnd('/').toInt()
        val server = JokeServer(port)
        server.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<ViewPager>(R.id.viewPager).findViewById<RecyclerView>(R.id.recyclerView)
        val end = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < end && (list.adapter?.itemCount ?: 0) == 0) idle(50)
        // the pictures and avatars a little longer
        idle(3000)
        println("First tab (${list.adapter?.itemCount ?: 0} rows):")
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            val nickname = row.findViewById<TextView>(R.id.nickname)?.text ?: continue
            println("  $nickname: ${row.findViewById<TextView>(R.id.content).text}")
        }
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screenshot.png")
        server.stop()
    }

    private fun idle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
