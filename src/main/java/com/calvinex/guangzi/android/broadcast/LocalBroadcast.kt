/*
 * Sends and receives broadcasts only inside the app by handing each call to LocalBroadcastManager
 * for the given context. A receiver is removed by passing the same instance that was registered.
 */
package com.calvinex.guangzi.android.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Broadcasts that stay inside the app.
 */
object LocalBroadcast {
    fun registerBroadcast(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter)
    }

    fun unRegisterBroadcast(context: Context, receiver: BroadcastReceiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
    }

    /**
     * Goes only to receivers registered through LocalBroadcastManager, not to receivers in other
     * apps.
     */
    fun sendBroadcast(context: Context, intent: Intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }
}
