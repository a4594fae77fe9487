// Stand-in for XFrame's XHttp (not served): hands requests to the registered engine.
package com.youth.xframe.utils.http

import android.os.Handler
import android.os.Looper
import java.lang.reflect.ParameterizedType

object XHttp {
    /** Results are posted here, on the main thread. */
    val handler = Handler(Looper.getMainLooper())
    private var engine: IHttpEngine? = null

    fun init(httpEngine: IHttpEngine) {
        engine = httpEngine
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> get(url: String, params: Map<String, Any>?, callBack: HttpCallBack<T>) =
            engine!!.get(url, params, callBack as HttpCallBack<Any>)

    @Suppress("UNCHECKED_CAST")
    fun <T> post(url: String, params: Map<String, Any>?, callBack: HttpCallBack<T>) =
            engine!!.post(url, params, callBack as HttpCallBack<Any>)

    /** The class of the callback's type argument, which the engine parses the answer into. */
    @Suppress("UNCHECKED_CAST")
    fun analysisClassInfo(callBack: Any): Class<Any> {
        val type = callBack.javaClass.genericSuperclass as ParameterizedType
        return type.actualTypeArguments[0] as Class<Any>
    }
}
