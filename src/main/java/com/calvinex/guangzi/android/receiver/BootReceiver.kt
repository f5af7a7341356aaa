/*
 * Starts the app after boot: on the boot-completed broadcast, if the POWER_BOOT flag in the
 * "login_setting" preferences is true, it opens WelcomeActivity. The flag defaults to false, so
 * nothing starts until it has been set.
 */
package com.calvinex.guangzi.android.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.calvinex.guangzi.android.activity.WelcomeActivity

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent != null && Intent.ACTION_BOOT_COMPLETED == intent.action) {
            val sp = context.getSharedPreferences("login_setting", Context.MODE_PRIVATE)
            //获取开机启动标志
            val flag = sp.getBoolean("POWER_BOOT", false)
            //如果是开机启动状态
            if (flag) {
                val mainIntent = Intent(context, WelcomeActivity::class.java)
                // A receiver's context has no task of its own, so the activity needs a new one.
                mainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(mainIntent)
            }
        }
    }
}
