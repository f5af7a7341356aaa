/*
 * Implements IGzServiceCallback with every event callback doing nothing, and the class is open so
 * subclasses can override just the events they need.
 */
package com.calvinex.guangzi.aidl

import android.os.IBinder

open class DefaultGzServiceCallback(private val binder: IBinder): IGzServiceCallback {

    override fun onUserSignInSuccess() {

    }

    override fun onUserSignInFailure(
        code: Int,
        msg: String
    ) {

    }

    override fun onUserInfoUpdate(info: UserInfo?) {

    }

    override fun onVpnStateUpdate(state: Int, msg: String) {

    }

    override fun onSwitchHostFailure(code: Int, msg: String) {

    }

    /**
     * Returns the binder passed to the constructor rather than this object.
     */
    override fun asBinder(): IBinder {
        return binder
    }
}
