/*
 * Implements XFrame's IHttpEngine with one OkHttp client, built at construction and reused for
 * every GET and POST. GET turns the params map into a URL-encoded query string, and POST turns it
 * into a multipart form in which File values become upload parts. Both calls run asynchronously:
 * the body is read on OkHttp's worker thread, then the parsed JSON or an error text is handed to
 * the callback.
 */
package com.leo.utils

import com.alibaba.fastjson.JSON
import com.youth.xframe.XFrame
import com.youth.xframe.utils.http.HttpCallBack
import com.youth.xframe.utils.http.IHttpEngine
import com.youth.xframe.utils.http.XHttp

import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import okhttp3.Cache
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.internal.Util

/**
 * Success, HTTP-error and failure callbacks are all posted to XHttp.handler.
 */
class OKHttpEngine:IHttpEngine {

    private var client : OkHttpClient? = null
    /**
     * 1024 * 1024 * 10 = 10,485,760 bytes is the upper limit of the on-disk response cache in the
     * app's cache directory.
     */
    private val cacheSize :Long = 1024L*1024*10;
    init {
        val okHttpClientBuilder =  OkHttpClient().newBuilder()
                .retryOnConnectionFailure(true)
                .connectTimeout(10,  TimeUnit.SECONDS)
                .readTimeout(10,  TimeUnit.SECONDS)
                .writeTimeout(10,  TimeUnit.SECONDS)

        // 设置缓存目录
        val cacheDirectory= XFrame.getContext().cacheDir
        // The interceptor adds the User-Agent header "every" to each request before it proceeds,
        // so both GET and POST send it.
        client = okHttpClientBuilder.cache(Cache(cacheDirectory,cacheSize))
                .addInterceptor {
                    val request=it.request().newBuilder()
                            .addHeader("User-Agent","every")
                            .build()
                    it.proceed(request)
                }.build()

    }

    override fun get(url: String, params: Map<String, Any>?, callBack: HttpCallBack<Any>) {

        val request=Request.Builder()
                .url(url+ getUrlParamsByMap(params))
                .build()

        client!!.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                XHttp.handler.post {
                    callBack.onFailed(e.toString())
                }
            }
            override fun onResponse(call: Call?, response: Response) {
                if(response.isSuccessful){
                    // The whole body is read here on the worker thread, and only the string goes
                    // to the handler; parsing into the type that XHttp.analysisClassInfo gives for
                    // this callback happens in the posted block.
                    val result=response.body()?.string()

                    XHttp.handler.post {
                        callBack.onSuccess(
                                JSON.parseObject(result,XHttp.analysisClassInfo(callBack))
                        )
                    }
                } else{
                    // The status message stays readable after close, so the connection is released
                    // first without losing the text passed to onFailed.
                    response.close()
                    XHttp.handler.post {
                        callBack.onFailed(response.message().toString())
                    }
                }
            }
        })
    }

    override fun post(url: String, params: Map<String, Any>?, callBack: HttpCallBack<Any>) {
        // With null or empty params, the POST sends OkHttp's zero-length empty body instead of a
        // multipart form.
        var requestBody= Util.EMPTY_REQUEST
        if(params!=null&&!params.isEmpty()){
            val multipartBuilder=MultipartBody.Builder()
                    .setType(MultipartBody.FORM)

            val keySet=params.keys
            for(key in keySet){
                val value=params[key]
                if(value is File){
                    // Every File is sent with the media type image/png, whatever its real content.
                    multipartBuilder.addFormDataPart(key,value.name,
                            RequestBody.create(MediaType.parse("image/png"),value))
                } else if(value is Array<*>){
                    // Each File element of an array becomes its own part under the same key, and
                    // elements that are not Files are dropped.
                    value.filterIsInstance<File>().forEach {
                        multipartBuilder.addFormDataPart(key,it.name,
                                RequestBody.create(MediaType.parse("image/png"),it))
                    }
                } else{
                    // Any other value is sent as its toString() text, so 3 becomes "3".
                    multipartBuilder.addFormDataPart(key,value.toString())
                }
            }
            requestBody=multipartBuilder.build()
        }

        val request= Request.Builder()
                .url(url)
                .post(requestBody)
                .build()

        client!!.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                XHttp.handler.post {
                    callBack.onFailed(e.toString())
                }
            }
            override fun onResponse(call: Call?, response: Response) {
                if(response.isSuccessful){
                    val result=response.body()?.string()

                    XHttp.handler.post {
                        callBack.onSuccess(
                                JSON.parseObject(result,XHttp.analysisClassInfo(callBack))
                        )
                    }
                } else{
                    response.close()
                    XHttp.handler.post {
                        callBack.onFailed(response.message().toString())
                    }
                }
            }
        })
    }

    /**
     * Builds a query string such as "?a=1&b=2" from the map. Keys are appended as given, values
     * URL-encoded as UTF-8. Null or empty params give "".
     */
    private fun getUrlParamsByMap(params:Map<String, Any>?):String{
        if(params!=null&&!params.isEmpty()){
            val stringBuffer = StringBuffer()
            stringBuffer.append("?")

           for (entry in params) {
                stringBuffer.append(entry.key)
                stringBuffer.append("=")
                stringBuffer.append(URLEncoder.encode(entry.value.toString(), "UTF-8"))
                stringBuffer.append("&")
            }
            var str=stringBuffer.toString()
            // Removes the trailing "&" left by the loop, so {"a": 1, "b": "x y"} gives
            // "?a=1&b=x+y", since URLEncoder turns the space into "+".
            str=str.substring(0,str.length - 1)

            return str
        }
        return ""
    }
}
