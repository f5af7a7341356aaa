/*
 * Shared base for the app's screens: it gives subclasses one private preferences file, a path for
 * starting the VPN and small UI helpers. startVpnWithPermission either asks the system for VPN
 * consent or, when consent is already held, goes straight to onActivityResult, which starts Core
 * with the current profile.
 */
package com.calvinex.guangzi.android.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.net.VpnService
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.calvinex.guangzi.service.Core
import com.calvinex.guangzi.service.proxy.Profile

open class BaseActivity : AppCompatActivity() {
  protected var profile: Profile? = null

  fun sharedPreferences(): SharedPreferences {
    return getSharedPreferences("login_setting", Context.MODE_PRIVATE)
  }

  protected fun startVpnWithPermission() {
    val intent = VpnService.prepare(this)
    if (intent == null) {
      // prepare returns null when consent is already held, so the result is simulated as
      // RESULT_OK.
      onActivityResult(REQUEST_CONNECT, Activity.RESULT_OK, null)
    } else {
      startActivityForResult(intent, REQUEST_CONNECT)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val display = windowManager.defaultDisplay
    // Locks the orientation the screen has on creation: a 1920x1080 display gives landscape, while
    // a square one gives portrait.
    requestedOrientation =
        if (display.width > display.height) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode == REQUEST_CONNECT) {
      if (resultCode == Activity.RESULT_OK) {
        Core.startService(profile)
      } else {
        showToast("请授予应用VPN权限")
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data)
    }
  }

  protected fun showToast(msg: String?) {
    if (isFinishing) {
      return
    }
    msg?.let { Toast.makeText(this, it, Toast.LENGTH_SHORT).show() }
  }

  protected fun showHost() {
    if (isFinishing) {
      return
    }
    // Opens the home screen, which moves this app to the background without finishing it.
    val intent =
        Intent().apply {
          addCategory(Intent.CATEGORY_HOME)
          action = Intent.ACTION_MAIN
        }
    startActivity(intent)
  }

  companion object {
    const val REQUEST_CONNECT = 1
  }
}
