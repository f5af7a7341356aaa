/*
 * Carries a sign-in result to a listener through LocalBroadcast. The companion's success and
 * failure post an intent on one fixed action, and an instance whose register has been called turns
 * that intent back into a listener call. A listener hears only results posted between register and
 * unRegister. Both calls must go through the same instance because they share one receiver.
 */
package com.calvinex.guangzi.android.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

class SignInBroadcast(val context: Context, listener: Listener) {
    private val mReceiver: LoginBroadcastReceiver

    interface Listener {
        fun onUserSignInSuccess()
        fun onUserSignInFailure(code: Int, msg: String?)
    }

    private class LoginBroadcastReceiver constructor(val listener: Listener) : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (context != null && intent != null) {
                if (intent.action == null) return
                // Any intent with a different action is ignored, even if it reaches this receiver.
                if (ACTION != intent.action) return
                if (intent.getBooleanExtra(SUCCESS, false)) {
                    listener.onUserSignInSuccess()
                } else {
                    // Without a code extra the code reads as 0; for example failure(context, 401,
                    // msg) arrives as onUserSignInFailure(401, msg).
                    val code = intent.getIntExtra(CODE, 0)
                    val message = intent.getStringExtra(MESSAGE)
                    listener.onUserSignInFailure(code, message)
                }
            }
        }
    }

    fun register() {
        LocalBroadcast.registerBroadcast(context, mReceiver, IntentFilter(ACTION))
    }

    fun unRegister() {
        LocalBroadcast.unRegisterBroadcast(context, mReceiver)
    }

    companion object {
        private const val ACTION = "com.calvinex.guangzi.SIGN_IN_BROADCAST_ACTION"
        private const val SUCCESS = "success"
        private const val CODE = "code"
        private const val MESSAGE = "message"
        fun success(context: Context) {
            val intent = Intent(ACTION)
            intent.putExtra(SUCCESS, true)
            LocalBroadcast.sendBroadcast(context, intent)
        }

        fun failure(context: Context, code: Int?, msg: String?) {
            val intent = Intent(ACTION)
            intent.putExtra(SUCCESS, false)
            intent.putExtra(CODE, code)
            intent.putExtra(MESSAGE, msg)
            LocalBroadcast.sendBroadcast(context, intent)
        }
    }

    init {
        // Built once, so register and unRegister always refer to the same receiver object.
        mReceiver = LoginBroadcastReceiver(listener)
    }
}
