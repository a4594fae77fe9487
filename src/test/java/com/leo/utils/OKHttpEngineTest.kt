/*
 * Sends real requests through XHttp to the test server with the engine MyApp registers, and
 * records what reaches a single shared callback. Success keeps the parsed Msg in answer. Failure
 * keeps the message and whether it arrived on the main looper. Each test fires one request and
 * waits until answer or failure is set.
 */
package com.leo.utils

import com.alibaba.fastjson.JSON
import com.leo.everyday.AppTest
import com.leo.everyday.MyApp
import com.leo.model.Joke
import com.leo.model.Msg
import com.youth.xframe.utils.http.HttpCallBack
import com.youth.xframe.utils.http.XHttp
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.net.URL

/** OKHttpEngine as MyApp registers it with XHttp. */
class OKHttpEngineTest : AppTest() {
    private var answer: Msg? = null
    private var failure: String? = null
    private var failedOnMainThread = false
    /**
     * An anonymous subclass of HttpCallBack<Msg>, so XHttp.analysisClassInfo can read Msg back
     * from this object's generic superclass.
     */
    private val callBack = object : HttpCallBack<Msg>() {
        override fun onSuccess(result: Msg) {
            answer = result
        }

        override fun onFailed(error: String) {
            failedOnMainThread = Looper.myLooper() == Looper.getMainLooper()
            failure = error
        }
    }

    @Test
    fun getSendsQueryAndParsesAnswer() {
        // For joke 1, an offset of 11 with a limit of 5 yields one comment.
        XHttp.get(MyApp.url + "joke/getComments", linkedMapOf("jid" to 1, "offset" to 11, "limit" to 5), callBack)
        waitFor { answer != null }
        assertEquals(0, answer!!.status)
        // data stays a JSON string inside Msg. It is parsed here into maps to read each content
        // field.
        assertEquals(listOf("第1条评论：哈哈哈"), JSON.parseArray(answer!!.data).map { (it as Map<*, *>)["content"] })
    }

    @Test
    fun postSendsFilesAsParts() {
        // A File among the parameters is sent as a file part. The server stores it, and its URL
        // then serves a png of the same length.
        XHttp.post(MyApp.url + "joke/save", linkedMapOf("content" to "带图", "uid" to 3, "type" to 1,
                "file" to File("stubs/server/img/cat.png")), callBack)
        waitFor { answer != null }
        val joke = JSON.parseObject(answer!!.data, Joke::class.java)
        assertEquals("带图", joke.content)
        assertEquals(3, joke.uid)
        val picture = URL(MyApp.imageUrl + joke.pic).openConnection()
        assertEquals("image/png", picture.contentType)
        assertEquals(File("stubs/server/img/cat.png").length(), picture.getInputStream().readBytes().size.toLong())
    }

    @Test
    fun httpErrorReachesOnFailed() {
        XHttp.get(MyApp.url + "joke/nothing", null, callBack)
        waitFor { failure != null }
        // The reason phrase is compared after trimming.
        assertEquals("Not Found", failure!!.trim())
    }

    @Test
    fun networkFailureReachesOnFailedOnTheMainThread() {
        // With the server stopped the request cannot connect, and the callback must still come on
        // the main thread.
        server.stop()
        XHttp.get(MyApp.url + "joke/list", null, callBack)
        waitFor { failure != null }
        assertTrue(failedOnMainThread)
    }
}
