/*
 * Runs the VPN core as an Android VpnService. Command intents are dispatched in onStartCommand to
 * a ProxyService or a UserService, and clients that bind with ACTION_BIND get the ServiceBinder
 * that both services share. The class also implements the IVpnService hooks: building the tunnel
 * descriptor, protecting sockets and updating the foreground notification. It passes itself to
 * ProxyService along with the binder. A start command checks VPN consent first and, when consent
 * is missing, sends the profile to VpnRequestActivity instead of connecting.
 */
package com.calvinex.guangzi.android.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.VpnService
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.calvinex.guangzi.R
import com.calvinex.guangzi.aidl.HostInfo
import com.calvinex.guangzi.aidl.ServiceBinder
import com.calvinex.guangzi.aidl.UserInfo
import com.calvinex.guangzi.android.activity.VpnRequestActivity
import com.calvinex.guangzi.service.Core
import com.calvinex.guangzi.service.proxy.Profile
import com.calvinex.guangzi.service.proxy.ProxyService
import com.calvinex.guangzi.service.user.FreeNode
import com.calvinex.guangzi.service.user.UserService
import com.calvinex.guangzi.service.vpn.IVpnService

class GzVpnService : VpnService(), IVpnService, ServiceBinder.Callback {
    private var configureIntent: PendingIntent? = null
    private val binder = ServiceBinder(this)
    private val proxyService = ProxyService(this, binder, this)
    private val userService = UserService(this, binder)

    override fun onBind(intent: Intent?): IBinder? {
        // Only the app's own bind action gets the ServiceBinder; any other intent, such as the
        // system's VPN bind, falls back to VpnService.
        return if (ACTION_BIND == intent?.action) {
            binder
        } else super.onBind(intent)
    }

    override fun onCreate() {
        configureIntent = Core.configureIntent.invoke(this)
    }

    override fun onDestroy() {
        // The proxy is stopped while the binder it was given is still open.
        proxyService.stop()
        binder.close()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY below lets the system recreate the service with a null intent. That intent
        // matches no branch, so a restart does nothing until a new command arrives.
        when (intent?.action) {
            ACTION_START -> {
                val profile = intent.getSerializableExtra(ACTION_KEY_PROFILE) as? Profile
                // prepare returns an intent while the user has not granted VPN consent; in that
                // case the profile goes to VpnRequestActivity instead of being connected.
                if (prepare(this) != null) {
                    VpnRequestActivity.start(this, profile)
                } else {
                    proxyService.connect(profile)
                }
            }
            ACTION_STOP -> {
                proxyService.stop()
                stopForeground(true)
            }
            ACTION_REMOVE_USER_INFO -> {
                userService.removeUserInfo()
            }
            ACTION_SET_HOST_INFO -> {
                val hostInfo = intent.getParcelableExtra<HostInfo>("hostInfo")
                userService.setHostInfo(hostInfo)
            }
            ACTION_SET_USER_INFO -> {
                val userInfo = intent.getParcelableExtra<UserInfo>("userInfo")
                userService.setUserInfo(userInfo)
            }
            ACTION_REMOVE_HOST_INFO -> {
                userService.removeHostInfo()
            }
            ACTION_USER_LOAD_HOST -> {
                userService.loadHost()
            }
            ACTION_USER_SIGN_IN -> {
                userService.signIn(intent.getStringExtra(ACTION_KEY_USERNAME), intent.getStringExtra(ACTION_KEY_PASSWORD))
            }
            ACTION_USER_SIGN_OUT -> {
                // Runs FreeNode with the stored id and token before the user info is dropped; with
                // no stored user, only the removal happens.
                userService.getUserInfo()?.let { FreeNode(it.userId, it.userToken).exec() }
                userService.removeUserInfo()
            }
        }
        return START_STICKY
    }

    override fun getParcelFileDescriptor(): ParcelFileDescriptor? {
        val builder = Builder()
        builder.setMtu(1500)
        builder.addAddress("10.0.0.2", 32)
        builder.setSession("www.session.example")
        try {
            // addDisallowedApplication and setBlocking need API 21. Each excluded package sends
            // its traffic outside the tunnel, starting with this app itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.addDisallowedApplication(packageName)
                val sharedPreferences = getSharedPreferences("login_setting", Context.MODE_PRIVATE)
                val filterPackages: Set<String> = sharedPreferences.getStringSet("filter_package_names", setOf())!!
                for (packageName in filterPackages) {
                    try {
                        // A package that is not installed throws here and is only skipped, so the
                        // other names in filter_package_names are still excluded.
                        builder.addDisallowedApplication(packageName)
                    } catch (e: PackageManager.NameNotFoundException) {
                        e.printStackTrace()
                    }
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // In blocking mode, reads and writes on the returned descriptor wait instead of
            // failing when no data is ready.
            builder.setBlocking(true)
        }
        for (i in 1..126) {
            builder.addRoute("$i.0.0.0", 8)
        }
        for (i in 128..191) {
            builder.addRoute("$i.0.0.0", 8)
        }
        for (i in 1..167) {
            builder.addRoute("192.$i.0.0", 16)
        }
        for (i in 169..255) {
            builder.addRoute("192.$i.0.0", 16)
        }
        for (i in 193..255) {
            builder.addRoute("$i.0.0.0", 8)
        }
        try {
            // establish returns null when consent is missing, and any exception also yields null,
            // so callers must handle a null descriptor.
            return builder.establish()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    override fun updateForegroundNotification(msg: String?) {
        // The same string serves as channel id, channel name and notification title.
        val NOTIFICATION_CHANNEL_ID = "光子加速器"
        if (msg == null) {
            // A null message takes the service out of the foreground and removes its notification.
            stopForeground(true)
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.getSystemService(this, NotificationManager::class.java)?.createNotificationChannel(NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT))
            }
            val builder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.agent_icon).setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.gz_ic_launcher))
                    .setContentTitle(NOTIFICATION_CHANNEL_ID)

            // Because id 1 is reused, each message replaces the one notification rather than
            // adding another.
            startForeground(1, builder.setTicker(msg)
                    .setContentText(msg).build())
        }

    }

    override fun protectSocket(socket: Int): Boolean {
        // Protecting a socket sends its traffic around the tunnel, so connections the service
        // opens itself do not loop back into it.
        return super.protect(socket)
    }

    override fun getUserInfo(): UserInfo? = userService.getUserInfo()
    override fun getVpnState(): String = proxyService.getProxyState()

    /**
     * onStartCommand matches commands by exact string, so senders must use these constants.
     */
    companion object {
        const val ACTION_START = "com.calvinex.guangzi.core.START"
        const val ACTION_KEY_PROFILE = "com.calvinex.guangzi.core.PROFILE"
        const val ACTION_STOP = "com.calvinex.guangzi.core.STOP"
        const val ACTION_USER_LOAD_HOST = "com.calvinex.guangzi.core.ACTION_START_PROXY"
        const val ACTION_USER_SIGN_IN = "com.calvinex.guangzi.core.START_TIMER"
        const val ACTION_USER_SIGN_OUT = "com.calvinex.guangzi.core.STOP_TIMER"
        const val ACTION_SET_USER_INFO = "com.calvinex.guangzi.core.ACTION_SET_USER_INFO"
        const val ACTION_REMOVE_USER_INFO = "com.calvinex.guangzi.core.ACTION_REMOVE_USER_INFO"
        const val ACTION_SET_HOST_INFO = "com.calvinex.guangzi.core.ACTION_SET_HOST_INFO"
        const val ACTION_REMOVE_HOST_INFO = "com.calvinex.guangzi.core.ACTION_REMOVE_HOST_INFO"
        const val ACTION_KEY_USERNAME = "com.calvinex.guangzi.ACTION_KEY_USERNAME"
        const val ACTION_KEY_PASSWORD = "com.calvinex.guangzi.ACTION_KEY_PASSWORD"
        const val ACTION_BIND = "com.calvinex.guangzi.SERVICE"
    }
}
