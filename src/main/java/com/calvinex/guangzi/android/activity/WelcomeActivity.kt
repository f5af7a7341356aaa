/*
 * Shows the welcome layout while binding to the core service. Once the binder arrives, it reads
 * the signed-in user and the VPN state from it, hands both to ProxyActivity as extras, and
 * finishes itself. The one connection object is bound in onCreate and unbound in onDestroy.
 */
package com.calvinex.guangzi.android.activity

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import androidx.appcompat.app.AppCompatActivity
import com.calvinex.guangzi.R
import com.calvinex.guangzi.aidl.ServiceBinder
import com.calvinex.guangzi.aidl.UserInfo
import com.calvinex.guangzi.common.checkVpnPermission
import com.calvinex.guangzi.common.fixedActivityOrientation
import com.calvinex.guangzi.service.Core
import com.calvinex.guangzi.service.proxy.State

class WelcomeActivity : AppCompatActivity() {
    /**
     * Stays null until onServiceConnected assigns it.
     */
    var serviceBinder: ServiceBinder? = null
    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            this@WelcomeActivity.serviceBinder = service as ServiceBinder
            if (serviceBinder != null) {
                // State.valueOf throws if the binder's state string is not exactly the name of a
                // State constant, so both sides must use the enum names.
                startMainView(serviceBinder!!.userInfo, State.valueOf(serviceBinder!!.getVpnState()))
            } else {
                startMainView(null, State.Stopped)
            }
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            // The binding stays until onDestroy unbinds it.
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fixedActivityOrientation(this)
        checkVpnPermission(this)
        setContentView(R.layout.activity_welcome)
        Core.bindService(this, mConnection)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The finish() in startMainView leads here, so the binding lasts only until the hand-off
        // to ProxyActivity.
        unbindService(mConnection)
    }

    fun startMainView(userInfo: UserInfo?, vpnState: State) {
        val intent = Intent(this@WelcomeActivity, ProxyActivity::class.java)
        intent.putExtra("userInfo",userInfo)
        intent.putExtra("vpnState", vpnState)
        startActivity(intent)
        // Finishing takes the welcome screen off the back stack, so Back from ProxyActivity does
        // not return to it.
        finish()
    }
}
