package com.calvinex.guangzi.start

import android.widget.Button
import android.widget.EditText
import com.calvinex.guangzi.R
import com.calvinex.guangzi.android.activity.ProxyActivity
import com.calvinex.guangzi.android.activity.SignInActivity
import com.calvinex.guangzi.stubs.Backend
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: runs the app (App, then WelcomeActivity, as the launcher does) under Robolectric with
 * the stand-ins of stubs/ and prints what the screen then shows. Given a name and a password, it
 * then signs in with them on the sign-in screen and prints the screen again once a node is shown.
 */
fun main(args: Array<String>) {
    System.setProperty("start.args", args.joinToString(" "))
    val result = JUnitCore().run(Launch::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun run() {
        val backend = Backend.start()
        val host = Host()
        host.launch()
        host.until { host.top() is SignInActivity }
        print(host.screen())
        val args = System.getProperty("start.args").split(" ").filter { it.isNotEmpty() }
        if (args.size == 2) {
            val signIn = host.top()!!
            signIn.findViewById<EditText>(R.id.username).setText(args[0])
            signIn.findViewById<EditText>(R.id.password).setText(args[1])
            signIn.findViewById<Button>(R.id.loginBtn).performClick()
            host.until {
                val proxy = host.top() as? ProxyActivity
                proxy != null && proxy.findViewById<android.widget.TextView>(R.id.nodeStateText).text == "已连接"
            }
            print(host.screen())
        }
        host.close()
        backend.stop()
    }
}
