// Stand-in for XFrame's HTTP engine interface (not served).
package com.youth.xframe.utils.http

interface IHttpEngine {
    fun get(url: String, params: Map<String, Any>?, callBack: HttpCallBack<Any>)

    fun post(url: String, params: Map<String, Any>?, callBack: HttpCallBack<Any>)
}
