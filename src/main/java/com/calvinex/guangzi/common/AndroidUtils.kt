package com.calvinex.guangzi.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.net.VpnService
import android.widget.Toast

/**
 * Skips the toast once the activity is finishing. A null message shows nothing.
 */
fun Activity.showToast(msg: String?) {
    if (isFinishing) {
        return
    }
    msg?.run {
        Toast.makeText(this@showToast, msg, Toast.LENGTH_SHORT).show()
    }
}



/**
 * The result comes back to onActivityResult with request code 1.
 */
fun Activity.checkVpnPermission() {
    // Null means VPN permission is already granted, so no dialog is needed.
    val intent: Intent? = VpnService.prepare(this)
    if (intent != null) {
        // App不是VPN App 则进行系统弹框
        startActivityForResult(intent, 1)
    }
}

/**
 * Locks the activity to its current orientation. A square display counts as portrait.
 */
fun Activity.fixedActivityOrientation() {
    val windowManager = getWindowManager()
    val d = windowManager.defaultDisplay
    if (d.width > d.height) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
    } else {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
    }
}


fun Activity.sharedPreferences(): SharedPreferences =
    getSharedPreferences("login_setting", Context.MODE_PRIVATE)

/**
 * Sends the app to the background by launching the home screen.
 */
fun Activity.showHome() {
    if (isFinishing) {
        return
    }
    val homeIntent = Intent()
    homeIntent.addCategory(Intent.CATEGORY_HOME) // 跳转到桌面
    homeIntent.action = Intent.ACTION_MAIN
    startActivity(homeIntent)
}
