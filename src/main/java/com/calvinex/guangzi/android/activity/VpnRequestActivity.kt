/*
 * Screen with no layout that only obtains VPN consent and then starts Core with an optional
 * Profile taken from the launching Intent. It finishes itself once the consent result arrives,
 * whether consent was granted or not. start adds FLAG_ACTIVITY_NEW_TASK so the screen can be
 * launched from a Context that is not an Activity.
 */
package com.calvinex.guangzi.android.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.calvinex.guangzi.android.service.GzVpnService
import com.calvinex.guangzi.service.Core
import com.calvinex.guangzi.service.proxy.Profile

class VpnRequestActivity : AppCompatActivity() {


    var profile: Profile? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val serializable = intent.getSerializableExtra(GzVpnService.ACTION_KEY_PROFILE)
        // An absent or non-Profile extra leaves profile null, and Core.startService is then called
        // with null.
        if (serializable is Profile) {
            this.profile = serializable
        }
        request()
    }

    private fun request() {
        // null means consent is already granted. The result handler is then called directly with
        // RESULT_OK, and the activity finishes without showing anything.
        val intent = VpnService.prepare(this)

        if (intent != null) {
            startActivityForResult(intent, REQUEST_CONNECT)
        } else {
            onActivityResult(REQUEST_CONNECT, Activity.RESULT_OK, null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CONNECT) {
            if (resultCode == Activity.RESULT_OK) {
                Core.startService(profile)
            } else {
                Toast.makeText(this, "请授予应用VPN权限!", Toast.LENGTH_LONG).show()
            }
            // Finishes on both outcomes, so this screen never stays open after the consent dialog.
            finish()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object {
        const val REQUEST_CONNECT = 1

        fun start(context: Context, profile: Profile? = null) {
            val intent = Intent(context, VpnRequestActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (profile != null) {
                intent.putExtra(GzVpnService.ACTION_KEY_PROFILE, profile)
            }
            context.startActivity(intent)
        }
    }
}
