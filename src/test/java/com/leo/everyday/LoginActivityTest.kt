/*
 * Drives the login and register screens through their views under Robolectric and checks the
 * outcome in MyApp's shared fields, its preferences and the screens' own views. Each test starts
 * an activity, fills its fields with fill or setText and clicks. It then uses waitFor before
 * asserting, because the result depends on a server answer that arrives later. The register test
 * ends by logging in with the new account, which shows the server kept it.
 */
package com.leo.everyday

import android.support.design.widget.NavigationView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LoginActivityTest : AppTest() {
    /**
     * Sets both fields and clicks login in one step. The click runs the screen's own field checks,
     * so passing empty strings exercises the field errors.
     */
    private fun fill(activity: LoginActivity, username: String, password: String) {
        activity.findViewById<EditText>(R.id.username).setText(username)
        activity.findViewById<EditText>(R.id.password).setText(password)
        activity.findViewById<Button>(R.id.login).performClick()
    }

    @Test
    fun rightPairStoresUserAndShowsItInDrawer() {
        val main = start(MainActivity::class.java)
        // Tapping the nickname in the drawer header while logged out is what opens LoginActivity.
        // follow then yields the LoginActivity that main asked to start.
        main.findViewById<NavigationView>(R.id.navigationView).getHeaderView(0).findViewById<TextView>(R.id.nickname).performClick()
        val login = follow(main, LoginActivity::class.java)
        fill(login, "xiaohong", "abcdef")
        // The uid 2, the nickname and the avatar name are the fixture server's answer for this
        // pair. The drawer of the main screen, which is still open, is checked last to show that
        // its header is updated after login.
        waitFor { MyApp.uid == 2 }
        assertEquals(2, MyApp.perferences!!.getInt("uid", 0))
        assertEquals("小红", MyApp.perferences!!.getString("nickname", null))
        assertEquals("avatar2.png", MyApp.avatar)
        assertEquals("小红", main.findViewById<NavigationView>(R.id.navigationView).getHeaderView(0).findViewById<TextView>(R.id.nickname).text.toString())
        // A successful login closes the login screen.
        assertTrue(login.isFinishing)
    }

    @Test
    fun emptyFieldsAndWrongPairAreRefused() {
        val login = start(LoginActivity::class.java)
        fill(login, "", "")
        assertEquals("请填写帐号", login.findViewById<EditText>(R.id.username).error.toString())
        assertEquals("请填写密码", login.findViewById<EditText>(R.id.password).error.toString())
        // The same activity is reused. A wrong password gets past the field checks and is refused
        // by the server with a toast, which leaves MyApp.uid at 0.
        fill(login, "xiaohong", "wrong")
        waitFor { toast() == "帐号或密码错误!" }
        assertEquals(0, MyApp.uid)
    }

    @Test
    fun registerThenBackToLogin() {
        val login = start(LoginActivity::class.java)
        login.findViewById<Button>(R.id.register).performClick()
        val register = follow(login, RegisterActivity::class.java)
        register.findViewById<Button>(R.id.register).performClick()
        assertEquals("请填写昵称", register.findViewById<EditText>(R.id.nickname).error.toString())
        // No activity was started, so an empty nickname keeps the user on the register screen.
        assertNull(shadowOf(register).nextStartedActivity)
        register.findViewById<EditText>(R.id.username).setText("newbie")
        register.findViewById<EditText>(R.id.password).setText("pw1")
        register.findViewById<EditText>(R.id.nickname).setText("新人")
        register.findViewById<Button>(R.id.register).performClick()
        // Registering finishes this screen, and the screen starts login. Logging in with the new
        // pair and then seeing the new nickname shows that the account was stored.
        waitFor { register.isFinishing }
        fill(follow(register, LoginActivity::class.java), "newbie", "pw1")
        waitFor { MyApp.nickname == "新人" }
        // a name already taken is refused with the server's reason
        val again = start(RegisterActivity::class.java)
        again.findViewById<EditText>(R.id.username).setText("newbie")
        again.findViewById<EditText>(R.id.password).setText("x")
        again.findViewById<EditText>(R.id.nickname).setText("y")
        again.findViewById<Button>(R.id.register).performClick()
        waitFor { toast() == "帐号已被注册" }
    }
}
