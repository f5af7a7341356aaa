package com.calvinex.guangzi

import android.app.Activity
import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.calvinex.guangzi.aidl.UserInfo
import com.calvinex.guangzi.android.activity.ProxyActivity
import com.calvinex.guangzi.android.activity.SignInActivity
import com.calvinex.guangzi.api.Api
import com.calvinex.guangzi.api.DataResponse
import com.calvinex.guangzi.api.Time
import com.calvinex.guangzi.start.Host
import com.calvinex.guangzi.stubs.Backend
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs the app through the start's Host against the backend stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var host: Host

    val prefs get() = host.app.getSharedPreferences("login_setting", Context.MODE_PRIVATE)

    @Before
    fun startHost() {
        host = Host()
    }

    @After
    fun closeHost() {
        host.close()
    }

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    fun Activity.click(id: Int) = findViewById<android.view.View>(id).performClick()

    /** Launches the app and waits for the sign-in screen. */
    fun launchToSignIn(): SignInActivity {
        host.launch()
        assertTrue(host.until { host.top() is SignInActivity })
        return host.top() as SignInActivity
    }

    /** Signs in on the sign-in screen as a user does and waits for the main screen to show a node. */
    fun signIn(name: String = "demo", password: String = "123456"): ProxyActivity {
        val signIn = launchToSignIn()
        signIn.findViewById<EditText>(R.id.username).setText(name)
        signIn.findViewById<EditText>(R.id.password).setText(password)
        signIn.findViewById<Button>(R.id.loginBtn).performClick()
        assertTrue(host.until { (host.top() as? ProxyActivity)?.text(R.id.hostIpText)?.contains("*") == true })
        return host.top() as ProxyActivity
    }

    /** The backend's heartbeat answer for the user's session (1000 once it is freed). */
    fun heartbeatCode(user: UserInfo): Int {
        var code: Int? = null
        Api.timer(user.userId, user.userToken, "", object : Api.Callback<DataResponse<Time>> {
            override fun complete() = false
            override fun success(result: DataResponse<Time>) { code = result.code }
            override fun failure(error: String) { code = -1 }
        })
        host.until { code != null }
        return code!!
    }

    companion object {
        lateinit var backend: Backend

        @JvmStatic
        @BeforeClass
        fun startBackend() {
            backend = Backend.start()
        }

        @JvmStatic
        @AfterClass
        fun stopBackend() {
            backend.stop()
        }
    }
}
