/*
 * Gives the app one entry point for driving GzVpnService. Each command is an Intent with its own
 * action, sent through Application.startService; binding instead goes through the caller's
 * Context. init must run first, because app and configureIntent are lateinit and any earlier use
 * throws UninitializedPropertyAccessException. The payload travels as extras: a Profile for start,
 * credentials for sign-in, and UserInfo or HostInfo under plain string keys.
 */
package com.calvinex.guangzi.service

import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import com.calvinex.guangzi.aidl.HostInfo
import com.calvinex.guangzi.aidl.UserInfo
import com.calvinex.guangzi.android.service.GzVpnService
import com.calvinex.guangzi.service.proxy.Profile
import kotlin.reflect.KClass

object Core {
    lateinit var app: Application
    lateinit var configureIntent: (Context) -> PendingIntent

    /**
     * This is a getter, so each access builds a fresh Intent, and the setAction and putExtra calls
     * made in one command never carry over into another.
     */
    private val serviceIntent: Intent
        get() = Intent(app, GzVpnService::class.java)

    fun init(app: Application, configureClass: KClass<out Activity>) {
        this.app = app
        // Kept as a lambda so callers supply the Context when they need it; the PendingIntent
        // opens configureClass with request code 0.
        this.configureIntent =
            { context -> PendingIntent.getActivity(context, 0, Intent(context, configureClass.java), 0) }
    }

    /**
     * Start the Core Service.
     */
    @JvmOverloads
    fun startService(profile: Profile? = null) {
        val intent = serviceIntent.setAction(GzVpnService.ACTION_START)
        if (profile != null) {
            intent.putExtra(GzVpnService.ACTION_KEY_PROFILE, profile)
        }
        startService(intent)
    }

    fun stopService(): ComponentName? {
        // Stopping is sent as another start command carrying ACTION_STOP rather than through
        // Context.stopService, so the service handles its own shutdown.
        return startService(serviceIntent.setAction(GzVpnService.ACTION_STOP))
    }

    private fun startService(intent: Intent): ComponentName? {
        return app.startService(intent)
    }

    fun bindService(context: Context, connection: ServiceConnection) {
        val intent = Intent(context, GzVpnService::class.java)
        intent.action = GzVpnService.ACTION_BIND
        // BIND_AUTO_CREATE creates the service if it is not running, and the binding lasts until
        // the caller unbinds connection.
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }

    fun signIn(username: String, password: String) {
        // Username and password are passed as Intent extras with the ACTION_USER_SIGN_IN action.
        val intent = serviceIntent.setAction(GzVpnService.ACTION_USER_SIGN_IN)
        intent.putExtra(GzVpnService.ACTION_KEY_USERNAME, username)
        intent.putExtra(GzVpnService.ACTION_KEY_PASSWORD, password)
        startService(intent)
    }

    fun setUserInfo(userInfo: UserInfo) {
        val intent = serviceIntent.setAction(GzVpnService.ACTION_SET_USER_INFO)
        intent.putExtra("userInfo", userInfo)
        startService(intent)
    }

    fun removeUserInfo() {
        val intent = serviceIntent.setAction(GzVpnService.ACTION_REMOVE_USER_INFO)
        startService(intent)
    }

    fun setHostInfo(hostInfo: HostInfo) {
        val intent = serviceIntent.setAction(GzVpnService.ACTION_SET_HOST_INFO)
        intent.putExtra("hostInfo", hostInfo)
        startService(intent)
    }

    fun removeHostInfo() {
        val intent = serviceIntent.setAction(GzVpnService.ACTION_REMOVE_HOST_INFO)
        startService(intent)
    }

    fun signOut() {
        val intent = serviceIntent.setAction(GzVpnService.ACTION_USER_SIGN_OUT)
        startService(intent)
    }

    fun switchHost() {
        val intent = serviceIntent.setAction(GzVpnService.ACTION_USER_LOAD_HOST)
        startService(intent)
    }
}
