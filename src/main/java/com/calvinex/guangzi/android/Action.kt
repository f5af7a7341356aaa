/*
 * Holds shared constants: a sign-in broadcast action string and an activity request code.
 */
package com.calvinex.guangzi.android

object Action {
    object Broadcast {
        const val SIGN_IN = "com.calvinex.guangzi.SIGN_IN_BROADCAST_ACTION"
    }

    object Activity {
        const val REQUEST_CONNECT = 1
    }
}
