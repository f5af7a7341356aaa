/*
 * Tests the service's binder and its sign-in signals: callbacks registered on the ServiceBinder,
 * the SignInBroadcast, a ServiceActivity's own callback, and sign-out. bind connects through
 * Core.bindService, which Host answers with GzVpnService's binder. The tests count the entries in
 * heard and wait until the expected count arrives. The order between listeners is not fixed, so
 * sets are compared.
 */
package com.calvinex.guangzi

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.Binder
import android.os.IBinder
import com.calvinex.guangzi.aidl.DefaultGzServiceCallback
import com.calvinex.guangzi.aidl.ServiceBinder
import com.calvinex.guangzi.aidl.UserInfo
import com.calvinex.guangzi.android.activity.ServiceActivity
import com.calvinex.guangzi.android.broadcast.SignInBroadcast
import com.calvinex.guangzi.service.Core
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class ServiceApiTest : AppTest() {
    private val heard = mutableListOf<String>()

    /**
     * binder stays null until Host delivers onServiceConnected, so the call waits for that before
     * returning.
     */
    private fun bind(): ServiceBinder {
        var binder: ServiceBinder? = null
        Core.bindService(host.app, object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                binder = service as ServiceBinder
            }

            override fun onServiceDisconnected(name: ComponentName?) {}
        })
        host.until { binder != null }
        return binder!!
    }

    /**
     * Records each callback as text, so tests can compare what was heard.
     */
    private val callback = object : DefaultGzServiceCallback(Binder()) {
        override fun onUserSignInSuccess() { heard += "success" }
        override fun onUserSignInFailure(code: Int, msg: String) { heard += "failure $code $msg" }
        override fun onUserInfoUpdate(info: UserInfo?) { heard += "update ${info?.name}" }
    }

    @Test
    fun signInThroughTheServiceTellsCallbacksAndTheBroadcast() {
        val binder = bind()
        assertEquals("Stopped", binder.getVpnState())
        assertNull(binder.getUserInfo())
        binder.registerCallback(callback)
        SignInBroadcast(host.app, object : SignInBroadcast.Listener {
            override fun onUserSignInSuccess() { heard += "broadcast success" }
            override fun onUserSignInFailure(code: Int, msg: String?) { heard += "broadcast failure $code $msg" }
        }).register()

        Core.signIn("demo", "wrong")
        assertTrue(host.until { heard.size == 2 })
        // The service callback and the broadcast both hear the failure with the same code and
        // message.
        assertEquals(setOf("failure 1002 账号或密码错误", "broadcast failure 1002 账号或密码错误"), heard.toSet())
        assertNull(binder.getUserInfo())

        heard.clear()
        Core.signIn("demo", "123456")
        assertTrue(host.until { heard.size == 3 })
        // Success gives three entries: one from each listener, plus the user update naming the
        // signed-in user.
        assertEquals(setOf("success", "broadcast success", "update demo"), heard.toSet())
        assertEquals("demo", binder.getUserInfo()!!.name)

        heard.clear()
        binder.unregisterCallback(callback)
        Core.signIn("demo", "wrong")
        assertTrue(host.until { heard.size == 1 })
        // After the unregister only the broadcast hears. The extra second checks that no late
        // callback entry appears.
        host.until(1) { false }
        assertEquals(listOf("broadcast failure 1002 账号或密码错误"), heard)
    }

    /** A screen that hears the service through [ServiceActivity]'s callback. */
    class ListeningScreen : ServiceActivity() {
        val heard = mutableListOf<String>()

        /**
         * The callback that ServiceActivity registers with the service for this screen.
         */
        override fun getCallback(binder: ServiceBinder) = object : DefaultGzServiceCallback(Binder()) {
            override fun onUserSignInFailure(code: Int, msg: String) { heard += "failure $code" }
        }
    }

    @Test
    fun aScreenStopsHearingTheServiceOnceClosed() {
        bind().registerCallback(callback)
        // Built with Robolectric directly rather than through Host, so the test controls its
        // lifecycle.
        val screen = Robolectric.buildActivity(ListeningScreen::class.java).setup()
        Core.signIn("demo", "wrong")
        assertTrue(host.until { screen.get().heard.size == 1 && heard.size == 1 })

        // Once destroyed, the screen hears no more, while the test's own callback still does.
        screen.pause().stop().destroy()
        Core.signIn("demo", "wrong")
        assertTrue(host.until { heard.size == 2 })
        assertEquals(listOf("failure 1002"), screen.get().heard)
    }

    @Test
    fun signOutThroughTheServiceDropsTheUserAndFreesTheNode() {
        val binder = bind()
        Core.signIn("demo", "123456")
        assertTrue(host.until { binder.getUserInfo() != null })
        val user = binder.getUserInfo()!!
        Core.signOut()
        assertTrue(host.until { binder.getUserInfo() == null })
        // Freeing on the backend may lag the local drop, so the heartbeat is polled until it
        // reports 1000.
        assertTrue(host.until { heartbeatCode(user) == 1000 })
    }
}
