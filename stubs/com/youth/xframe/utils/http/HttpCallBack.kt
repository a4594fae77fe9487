// Stand-in for XFrame's HTTP callback (not served): its type argument names the parsed result.
package com.youth.xframe.utils.http

abstract class HttpCallBack<T> {
    abstract fun onSuccess(result: T)

    abstract fun onFailed(error: String)
}
