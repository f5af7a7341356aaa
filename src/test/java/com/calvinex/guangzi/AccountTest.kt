/*
 * Tests the account flow end to end by driving the app through AppTest's Host and signing in on
 * the sign-in screen as a user would. Each test then checks what the screens show, the login
 * preferences and the service's user. Every way of ending a session is checked from both sides.
 * The heartbeat-freed session, switch account and exit must each make the app drop its user. The
 * backend's heartbeat answer must then turn 1000, as read through heartbeatCode. Waits go through
 * host.until, so its seconds bound how long the backend gets to answer.
 */
package com.calvinex.guangzi

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import com.calvinex.guangzi.android.activity.ProxyActivity
import com.calvinex.guangzi.android.activity.SignInActivity
import com.calvinex.guangzi.service.user.FreeNode
import java.util.Timer
import java.util.TimerTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class AccountTest : AppTest() {
    @Test
    fun signInShowsTheUserAndRemembersTheLogin() {
        val proxy = signIn()
        assertEquals("demo", proxy.text(R.id.userNameText))
        // The used count depends on earlier node use on the backend, so only the shape "number/50"
        // is checked.
        assertTrue(proxy.text(R.id.userAuthText).matches(Regex("\\d+/50")))
        assertEquals("2027-12-31", proxy.text(R.id.userAuthExpDate))
        assertEquals("切换账号", proxy.text(R.id.mUserBtn))
        // A successful sign-in writes the name and password into the login_setting preferences,
        // which auto-login reads back.
        assertEquals("demo", prefs.getString("login_username", null))
        assertEquals("123456", prefs.getString("login_password", null))
    }

    @Test
    fun signInRejectsEmptyFieldsAndWrongPasswords() {
        val signIn = launchToSignIn()
        signIn.findViewById<EditText>(R.id.username).setText("demo")
        // With the password still empty, the check fails before any request, so the toast is there
        // at once without waiting.
        signIn.click(R.id.loginBtn)
        assertEquals("账号或密码不能为空", ShadowToast.getTextOfLatestToast())

        signIn.findViewById<EditText>(R.id.password).setText("wrong")
        signIn.click(R.id.loginBtn)
        // A wrong password needs a round trip to the backend, hence until. Afterwards the button
        // shows its idle label again and the sign-in screen stays on top.
        assertTrue(host.until { ShadowToast.getTextOfLatestToast() == "账号或密码错误" })
        assertEquals("立即登录", signIn.text(R.id.loginBtn))
        assertTrue(host.top() is SignInActivity)
    }

    @Test
    fun heartbeatRefreshesUsageAndEndsAFreedSession() {
        val proxy = signIn()
        val user = host.service.getUserInfo()!!
        // Takes the count before the slash, so "3/50" gives 3 and the next beat must show "4/50".
        val used = proxy.text(R.id.userAuthText).substringBefore("/").toInt()
        // The node just assigned counts on the backend; the next beat shows it.
        assertTrue(host.until(15) { proxy.text(R.id.userAuthText) == "${used + 1}/50" })

        // Frees the session on the backend directly. The app learns of it only through a later
        // heartbeat, so the wait allows 15 seconds.
        FreeNode(user.userId, user.userToken).exec()
        assertTrue(host.until(15) { host.top() is SignInActivity })
        assertNull(host.service.getUserInfo())
        // The old ProxyActivity is still reachable, and its user button now carries the sign-in
        // label.
        assertEquals("登录账号", proxy.text(R.id.mUserBtn))
    }

    @Test
    fun switchAccountFreesTheNodeAndOpensSignIn() {
        val proxy = signIn()
        val user = host.service.getUserInfo()!!
        // Tapping the user button while signed in takes the switch-account path.
        proxy.click(R.id.mUserBtn)
        assertTrue(host.until { host.top() is SignInActivity })
        assertNull(host.service.getUserInfo())
        // Freeing on the backend runs after the local drop, so the heartbeat is polled until it
        // reports 1000.
        assertTrue(host.until { heartbeatCode(user) == 1000 })
    }

    @Test
    fun exitAsksFirstThenSignsOutAndCloses() {
        // A 60-second auto-switch interval makes ProxyActivity run mAutoSwitchIpTimer, which the
        // last step probes after the screen is gone.
        prefs.edit().putInt("AUTO_SWITCH_IP_TIME", 60).apply()
        val proxy = signIn()
        val user = host.service.getUserInfo()!!
        // The field is private, so it is read by reflection and kept to probe once the screen is
        // destroyed.
        val autoSwitch = ProxyActivity::class.java.getDeclaredField("mAutoSwitchIpTimer")
            .apply { isAccessible = true }.get(proxy) as Timer
        proxy.onBackPressed()
        var dialog: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("是否确认退出！", shadowOf(dialog).message)
        assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).text)
        // The neutral button cancels. Two seconds of running then show that the screen did not
        // start finishing.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        host.until(2) { false }
        assertFalse(proxy.isFinishing)

        proxy.onBackPressed()
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("确认", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        // The negative button confirms the exit. The screen must then be destroyed, the VPN
        // stopped and the session freed on the backend.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(host.until { proxy.isDestroyed })
        assertNull(host.top())
        assertEquals("Stopped", host.service.getVpnState())
        assertTrue(host.until { heartbeatCode(user) == 1000 })
        // The auto-switch timer ends with the screen: a cancelled Timer takes no more tasks.
        assertThrows(IllegalStateException::class.java) {
            autoSwitch.schedule(object : TimerTask() { override fun run() {} }, 0)
        }
    }

    @Test
    fun autoLoginSignsInByItselfAfterTwoSeconds() {
        // The sign-in screen reads these three keys and signs in by itself after its delay, so the
        // wait allows 8 seconds.
        prefs.edit().putBoolean("login_automate", true).putString("login_username", "demo")
            .putString("login_password", "123456").apply()
        launchToSignIn()
        assertTrue(host.until(8) { (host.top() as? ProxyActivity)?.text(R.id.userNameText) == "demo" })
    }

    @Test
    fun touchingAFieldStopsAutoLogin() {
        prefs.edit().putBoolean("login_automate", true).putString("login_username", "demo")
            .putString("login_password", "123456").apply()
        val signIn = launchToSignIn()
        // Clicking the username field cancels the pending auto-login. Within 4 seconds the screen
        // must not change, and the button keeps its idle label.
        signIn.click(R.id.username)
        assertFalse(host.until(4) { host.top() !is SignInActivity })
        assertEquals("立即登录", signIn.findViewById<Button>(R.id.loginBtn).text)
    }
}
