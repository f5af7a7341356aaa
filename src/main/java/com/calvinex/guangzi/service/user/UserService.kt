/*
 * Holds the signed-in user and keeps it current: setUserInfo starts a timer that calls Api.timer
 * every ten seconds, copies the returned IP usage, total and expiry into the user, and announces
 * the result on EventBus and through the binder. Sign-in and node assignment go through Api, store
 * their results with setUserInfo and setHostInfo, and report failures to the sign-in broadcast and
 * the binder callbacks. setHostInfo turns the node into a Profile for Core.startService, while
 * removing the host passes null there instead. The user is dropped when the backend answers 1000
 * or 1003, or after ten heartbeat failures.
 */
package com.calvinex.guangzi.service.user

import android.content.Context
import com.calvinex.guangzi.aidl.HostInfo
import com.calvinex.guangzi.aidl.ServiceBinder
import com.calvinex.guangzi.aidl.UserInfo
import com.calvinex.guangzi.api.Api
import com.calvinex.guangzi.android.broadcast.SignInBroadcast
import com.calvinex.guangzi.api.DataResponse
import com.calvinex.guangzi.api.Host
import com.calvinex.guangzi.api.User
import com.calvinex.guangzi.api.Time
import com.calvinex.guangzi.event.UserInfoEvent
import com.calvinex.guangzi.service.Core
import com.calvinex.guangzi.service.proxy.Profile
import java.util.Timer
import java.util.TimerTask
import org.greenrobot.eventbus.EventBus

class UserService(val context: Context, private val binder: ServiceBinder) : IUserService {

    /**
     * Null while no one is signed in; heartbeat calls then send a null id and token.
     */
    private var userInfo: UserInfo? = null
    private var mTimer: Timer? = null
    /**
     * Heartbeat failures since the last 200 answer or the last setUserInfo call; ten of them drop
     * the user.
     */
    private var count = 0

    override fun getUserInfo(): UserInfo? {
        return userInfo
    }

    private fun startBeat() {
        // A second call while the timer exists does nothing, so only one heartbeat is ever
        // scheduled.
        if (mTimer == null) {
            mTimer = Timer()
            mTimer?.schedule(object : TimerTask() {
                override fun run() {
                    updateUserInfo()
                }

            }, 0, 10000)
        }
    }

    private fun stopBeat() {
        if (mTimer != null) {
            mTimer?.cancel()
            mTimer = null
        }
    }

    private fun updateUserInfo() {
        Api.timer(
            userInfo?.userId,
            userInfo?.userToken,
            "", object : Api.Callback<DataResponse<Time>> {
                override fun success(result: DataResponse<Time>) {
                    when (result.code) {
                        200 -> {
                            // Only a 200 with data updates the counts; a null field is stored as
                            // the text "null" through toString.
                            if (result.data != null) {
                                userInfo?.let {
                                    it.authUsed = result.data?.ip_used.toString()
                                }
                                userInfo?.let {
                                    it.authTotal = result.data?.ip_total.toString()
                                }
                                userInfo?.let {
                                    it.authExpDate = result.data?.ip_exp_date
                                }
                            }
                            count = 0
                        }
                        // Codes 1000 and 1003 clear the user and stop the heartbeat; other codes
                        // change nothing but are still announced below.
                        1000, 1003 -> {
                            removeUserInfo()
                        }
                        else -> {

                        }
                    }
                    // Posted after every answer, so listeners see null once the user has been
                    // removed.
                    EventBus.getDefault().post(UserInfoEvent(userInfo))
                    binder.userInfoUpdate(userInfo)
                }

                override fun failure(error: String) {
                    count++
                    if (count >= 10) {
                        removeUserInfo()
                        EventBus.getDefault().post(UserInfoEvent(userInfo))
                        binder.userInfoUpdate(userInfo)
                    }
                }

                override fun complete(): Boolean {
                    return false
                }

            }
        )
    }

    /**
     * Signs in with the backend; the user becomes this service's user, and the sign-in broadcast
     * and the registered callbacks hear how it went (code 0 when the backend was not reached).
     */
    fun signIn(name: String?, password: String?) {
        Api.login(name, password, object : Api.Callback<DataResponse<User>> {
            override fun success(result: DataResponse<User>) {
                val user = result.data
                if (result.code != 200 || user == null) {
                    SignInBroadcast.failure(context, result.code, result.msg)
                    binder.callback { it.onUserSignInFailure(result.code, result.msg) }
                    return
                }
                setUserInfo(user.toUserInfo())
                SignInBroadcast.success(context)
                binder.callback { it.onUserSignInSuccess() }
            }

            override fun failure(error: String) {
                SignInBroadcast.failure(context, 0, error)
                binder.callback { it.onUserSignInFailure(0, error) }
            }

            override fun complete(): Boolean {
                return false
            }
        })
    }

    /**
     * Asks the backend for a new node for the current user and connects to it; the registered
     * callbacks hear a failure.
     */
    fun loadHost() {
        Api.assignNode(userInfo?.userId, userInfo?.userToken, null, object : Api.Callback<DataResponse<Host>> {
            override fun success(result: DataResponse<Host>) {
                val host = result.data
                if (result.code == 200 && host != null) {
                    setHostInfo(host.toHostInfo())
                } else {
                    binder.callback { it.onSwitchHostFailure(result.code, result.msg) }
                }
            }

            override fun failure(error: String) {
                binder.callback { it.onSwitchHostFailure(0, error) }
            }

            override fun complete(): Boolean {
                return false
            }
        })
    }

    /**
     * Resets the failure count and starts the heartbeat, whose first Api.timer call runs right
     * away.
     */
    override fun setUserInfo(userInfo: UserInfo?) {
        this.userInfo = userInfo
        count = 0
        startBeat()
    }

    override fun removeUserInfo() {
        // The host is cleared first, so Core.startService(null) runs before the user is dropped.
        if (userInfo?.hostInfo != null) {
            removeHostInfo()
        }
        userInfo = null
        stopBeat()

    }

    override fun setHostInfo(hostInfo: HostInfo?) {
        // Stored only when a user exists; the service start below runs either way.
        userInfo?.hostInfo = hostInfo
        val maskIp = hostInfo?.maskIp
        val remoteIp = hostInfo?.nodeIp
        // Only v6 nodes take the password from nodeSecret; other versions use fixed values.
        val username = if ("v6" == hostInfo?.nodeVersion) "token" else "NODE_USER_PLACEHOLDER"
        val password = if ("v6" == hostInfo?.nodeVersion) hostInfo?.nodeSecret else "NODE_SECRET_PLACEHOLDER"
        // A null port becomes the text "null" here.
        val remotePort = hostInfo?.nodePort.toString()

        // A missing address or password passes null to Core.startService instead of a profile.
        if (maskIp != null && remoteIp != null && password != null) {
            val profile = Profile(maskIp, remoteIp, remotePort, username, password)
            Core.startService(profile)
        } else {
            Core.startService(null)
        }

    }

    override fun removeHostInfo() {
        // Core.startService(null) is the same call setHostInfo makes when the host lacks an
        // address or password.
        userInfo?.hostInfo = null
        Core.startService(null)
    }
}
