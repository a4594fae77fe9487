/*
 * Checks Misc's helpers: HMAC-SHA1 against a fixed digest, the two rules for small-image names,
 * the network state read through Robolectric's ConnectivityManager shadow, and copying to the
 * clipboard.
 */
package com.leo.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.leo.everyday.AppTest
import com.leo.everyday.MyApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

class MiscTest : AppTest() {
    @Test
    fun hmacSha1() {
        val tag = Misc.HmacSHA1Encrypt("The quick brown fox jumps over the lazy dog", "key")
        // Each byte is formatted as two lower-case hex digits, so the whole tag compares as one
        // string.
        assertEquals("de7c9b85b8b78aa6bc8a7a36f70a90701c9db4d9", tag.joinToString("") { "%02x".format(it) })
    }

    @Test
    fun smallNames() {
        // getImgName puts small_ before the last path segment and needs a folder. getName puts
        // small_ after the last dot and needs an extension. Each gives null when its mark is
        // missing.
        assertEquals("img/2017/small_a.png", Misc.getImgName("img/2017/a.png"))
        assertNull(Misc.getImgName("a.png"))
        assertEquals("img/a.small_png", Misc.getName("img/a.png"))
        assertNull(Misc.getName("img/a"))
    }

    @Test
    fun networkStateAndCopy() {
        val manager = shadowOf(MyApp.c!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        fun set(type: Int, state: NetworkInfo.State) = manager.setNetworkInfo(type,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, state))
        set(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED)
        set(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED)
        // A connected Wi-Fi gives 1 even with mobile up, mobile alone gives 2 and neither gives 0.
        // The last case removes the mobile entry, showing that a null mobile info still lets Wi-Fi
        // count.
        assertEquals(1, Misc.checkNetwork())
        set(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED)
        assertEquals(2, Misc.checkNetwork())
        set(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED)
        assertEquals(0, Misc.checkNetwork())
        // a device with no mobile radio
        manager.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null)
        set(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED)
        assertEquals(1, Misc.checkNetwork())

        // The copied text is trimmed of its surrounding spaces and newline.
        Misc.copy("  段子\n")
        assertEquals("段子", clipboard())
    }
}
