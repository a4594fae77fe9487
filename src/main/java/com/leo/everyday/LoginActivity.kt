/*
 * Validates the account and password fields and posts them to the login endpoint. On a non-empty
 * user record it stores the uid, nickname and avatar both through MyApp.pe and in the MyApp
 * fields. It then broadcasts the "logined" action and leaves the screen. The register button swaps
 * this screen for registration instead.
 */
package com.leo.everyday

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils

import com.alibaba.fastjson.JSON
import com.leo.model.User
import com.leo.utils.Http
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.youth.xframe.widget.XToast

import cz.msebera.android.httpclient.Header

import kotlinx.android.synthetic.main.activity_login.*

import org.json.JSONException
import org.json.JSONObject

class LoginActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_login
    }

    override fun initView() {
        supportActionBar!!.subtitle = "登录"
        login.setOnClickListener { this.login() }
        register.setOnClickListener { this.register() }
    }

    override fun initData(savedInstanceState: Bundle?) {
        init()
    }

    fun login() {
        // Both checks run before ok is tested, so an empty account and an empty password each get
        // their own field error at once.
        var ok = true
        if (TextUtils.isEmpty(username.text.toString())) {
            username.error = "请填写帐号"
            ok = false
        }
        if (TextUtils.isEmpty(password.text.toString())) {
            password.error = "请填写密码"
            ok = false
        }
        if (ok) {
            val params = RequestParams()
            params.put("username", username.text.toString())
            params.put("passwd", password.text.toString())
            Http.post(MyApp.url + "user/login", params, object : JsonHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseBody: JSONObject?) {
                    try {
                        // A missing "data" key makes getString throw. That lands in the catch
                        // below, which shows the same wrong-credentials toast as an empty value.
                        if (!TextUtils.isEmpty(responseBody!!.getString("data"))) {
                            val user: User? = JSON.parseObject(responseBody.getString("data"), User::class.java)
                            if (user != null) {
                                // The values are committed through MyApp.pe and copied into the
                                // MyApp fields before the broadcast. Receivers reacting to it can
                                // therefore read the new user either way.
                                MyApp.pe!!.putInt("uid", user.id)
                                MyApp.pe!!.putString("nickname", user.nickname)
                                MyApp.pe!!.putString("avatar", user.avatar)
                                MyApp.pe!!.commit()
                                MyApp.uid = user.id
                                MyApp.nickname = user.nickname
                                MyApp.avatar = user.avatar
                                val intent = Intent()
                                intent.action = "logined"
                                sendBroadcast(intent)
                                XToast.info("登录成功!")
                                onBackPressed()
                            } else {
                                XToast.error("帐号或密码错误!")
                            }
                        } else {
                            XToast.error("帐号或密码错误!")
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        XToast.error("帐号或密码错误!")
                    }
                }
            })
        }
    }

    private fun register() {
        val intent = Intent(this, RegisterActivity::class.java)
        startActivity(intent)
        // finish drops the login screen, so leaving registration does not return here.
        finish()
    }
}
