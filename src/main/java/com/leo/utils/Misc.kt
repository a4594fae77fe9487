/*
 * Static helpers in a companion object: an HMAC-SHA1 digest, two name rewrites that add a "small_"
 * prefix, a network-type check, a clipboard copy and a Bootstrap icon label. The network,
 * clipboard and label helpers reach Android through MyApp.c, which must be set before they run or
 * the !! throws.
 */
package com.leo.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo

import com.beardedhen.androidbootstrap.BootstrapText
import com.leo.everyday.MyApp

import javax.crypto.spec.SecretKeySpec

class Misc {
    companion object {
        private val MAC_NAME = "HmacSHA1"
        private val ENCODING = "UTF-8"
        /**
         * Key and text are both encoded as UTF-8, and the result is the raw 20-byte HMAC-SHA1
         * value, not hex or Base64.
         */
        fun HmacSHA1Encrypt(encryptText: String, encryptKey: String): ByteArray {
            val data = encryptKey.toByteArray(charset(ENCODING))
            // 根据给定的字节数组构造一个密钥,第二参数指定一个密钥算法的名称
            val secretKey = SecretKeySpec(data, MAC_NAME)
            // 生成一个指定 Mac 算法 的 Mac 对象
            val mac = javax.crypto.Mac.getInstance(MAC_NAME)
            // 用给定密钥初始化 Mac 对象
            mac.init(secretKey)

            val text = encryptText.toByteArray(charset(ENCODING))
            // 完成 Mac 操作
            return mac.doFinal(text)
        }

        /**
         * Puts "small_" after the last slash, so "a/b/c.jpg" becomes "a/b/small_c.jpg"; a path
         * with no slash returns null.
         */
        fun getImgName(head: String): String? {
            val index = head.lastIndexOf("/")
            var smallName: String? = null
            if (index != -1) {
                smallName = head.substring(0, index + 1)
                smallName += "small_" + head.substring(index + 1)
            }
            return smallName
        }


        /**
         * Splits at the last dot instead, so "pic.jpg" becomes "pic.small_jpg"; a name with no dot
         * returns null.
         */
        fun getName(head: String): String? {
            val index = head.lastIndexOf(".")
            var smallName: String? = null
            if (index != -1) {
                smallName = head.substring(0, index + 1)
                smallName += "small_" + head.substring(index + 1)
            }
            return smallName
        }

        // 检查网络状态
        // 0：无网络；1：wifi；2：手机网络
        fun checkNetwork(): Int {
            val mConnectivityManager = MyApp.c!!
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val mMobileNetworkInfo = mConnectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
            // If a network type is absent, getNetworkInfo gives null, the safe call turns it into
            // a null state, and that state never matches CONNECTED.
            val mMobileNetworkState = mMobileNetworkInfo?.state
            val mWifiNetworkInfo = mConnectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI)
            val mWifiNetworkState = mWifiNetworkInfo?.state

            // Wi-Fi is checked first, so the result is 1 when both networks are connected.
            if (mWifiNetworkState === NetworkInfo.State.CONNECTED) {
                return 1
            } else if (mMobileNetworkState === NetworkInfo.State.CONNECTED) {
                return 2
            }
            return 0
        }

        fun copy(content: String) {
            // 得到剪贴板管理器
            val cmb = MyApp.c!!
                    .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The lambda trims every character at or below a space from both ends, so control
            // characters are removed as well as blanks.
            cmb.setPrimaryClip(ClipData.newPlainText("text", content.trim { it <= ' ' }))
        }

        fun getBtt(icon: String, num: Int): BootstrapText {
            return BootstrapText.Builder(MyApp.c)
                    .addFontAwesomeIcon(icon)
                    .addText(" "+num.toString())
                    .build()
        }
    }
}
