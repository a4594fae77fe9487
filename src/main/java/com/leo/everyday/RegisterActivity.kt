/*
 * Registration screen that fills BaseActivity's hooks with its layout, a subtitle and the button's
 * click handler. A tap checks the three fields, marks each empty one with an error, and posts them
 * to user/register under MyApp.url only when all three are filled. The JSON answer decides the
 * outcome: a non-empty data opens LoginActivity and closes this screen, an empty one shows the
 * server's msg, and a failed request shows a general error toast.
 */
package com.leo.everyday

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils

import com.leo.utils.Http
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.youth.xframe.widget.XToast

import cz.msebera.android.httpclient.Header

import kotlinx.android.synthetic.main.activity_register.*

import org.json.JSONObject

class RegisterActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_register
    }

    override fun initView() {
        supportActionBar!!.subtitle = getText(R.string.register)
        register.setOnClickListener { this.register() }
    }

    override fun initData(savedInstanceState: Bundle?) {
        init()
    }

    private fun register() {
        // All three fields are checked before deciding, so every empty field shows its error at
        // once, not only the first.
        var ok = true
        if (TextUtils.isEmpty(username.text.toString())) {
            username.error = "请填写帐号"
            ok = false
        }
        if (TextUtils.isEmpty(password.text.toString())) {
            password.error = "请填写密码"
            ok = false
        }
        if (TextUtils.isEmpty(nickname.text.toString())) {
            nickname.error = "请填写昵称"
            ok = false
        }
        if (ok) {
            val params = RequestParams()
            params.put("username", username.text.toString())
            // The password is sent under the key passwd.
            params.put("passwd", password.text.toString())
            params.put("nickname", nickname.text.toString())
            Http.post(MyApp.url + "user/register", params, object : JsonHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseBody: JSONObject?) {
                    // A taken user name comes back with an empty "data" and the reason in "msg".
                    if (TextUtils.isEmpty(responseBody!!.optString("data"))) {
                        XToast.error(responseBody.optString("msg"))
                    } else {
                        XToast.success("注册成功, 请登录!")
                        // Registering does not log the user in; they sign in on LoginActivity.
                        startActivity(Intent(this@RegisterActivity, LoginActivity::class.java))
                        finish()
                    }
                }

                // Reached on an HTTP error status or a failed connection.
                override fun onFailure(statusCode: Int, headers: Array<Header>?, error: Throwable, json: JSONObject?) {
                    XToast.error("注册失败, 请稍后重试!")
                }
            })
        }
    }
}
