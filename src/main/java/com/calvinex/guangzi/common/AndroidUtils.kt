/*
 * Small helpers that an Activity calls. They show toasts, ask for VPN consent, lock the screen
 * orientation, open the shared preferences file and jump to the home screen. The toast and home
 * helpers do nothing once the activity is finishing.
 */
package com.calvinex.guangzi.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.net.VpnService
import android.widget.Toast
import com.calvinex.guangzi.android.Action

fun showToast(activity: Activity, msg: String?) {
    if (activity.isFinishing) {
        return
    }
    // A null message shows no toast.
    msg?.run {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }
}



/**
 * The result comes back to onActivityResult with request code [Action.Activity.REQUEST_CONNECT].
 */
fun checkVpnPermission(activity: Activity) {
    val intent: Intent? = VpnService.prepare(activity)
    // prepare returns null when consent is already granted, so no dialog opens and no result
    // reaches onActivityResult.
    if (intent != null) {
        // App不是VPN App 则进行系统弹框
        activity.startActivityForResult(intent, Action.Activity.REQUEST_CONNECT)
    }
}

fun fixedActivityOrientation(activity: Activity) {
    val windowManager = activity.getWindowManager()
    val d = windowManager.defaultDisplay
    // Locks to the screen's current shape: 1920x1080 gives landscape, while 1080x1920 or a square
    // screen gives portrait.
    if (d.width > d.height) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
    } else {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
    }
}


/**
 * Each call opens the same private "login_setting" file, so all callers share its values.
 */
fun sharedPreferences(activity: Activity): SharedPreferences =
    activity.getSharedPreferences("login_setting", Context.MODE_PRIVATE)

fun showHome(activity: Activity) {
    if (activity.isFinishing) {
        return
    }
    // Using ACTION_MAIN with CATEGORY_HOME leaves the app for the launcher without finishing the
    // activity.
    val homeIntent = Intent()
    homeIntent.addCategory(Intent.CATEGORY_HOME) // 跳转到桌面
    homeIntent.action = Intent.ACTION_MAIN
    activity.startActivity(homeIntent)
}
