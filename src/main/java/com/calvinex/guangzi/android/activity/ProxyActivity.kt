/*
 * Runs the proxy screen, which shows the signed-in user, the assigned node and the VPN state, with
 * buttons to sign in or switch account and to request a node. onCreate binds to the service
 * through Core. The connection callback reads the VPN state and the user from the binder and
 * passes the user to onSignInStateChange, which sets the buttons, starts the auto-switch timer and
 * may ask for a first node. Node requests go through Api.assignNode, and a successful answer is
 * stored in Core, in mUserInfo and in the saved HistoryNode list. Results from the sign-in and
 * history screens arrive in onActivityResult, EventBus events update the state and user on the
 * main thread, and onDestroy undoes the timer, binding and registration.
 */
package com.calvinex.guangzi.android.activity

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.calvinex.guangzi.R
import com.calvinex.guangzi.aidl.HistoryNode
import com.calvinex.guangzi.aidl.ServiceBinder
import com.calvinex.guangzi.aidl.UserInfo
import com.calvinex.guangzi.api.Api
import com.calvinex.guangzi.api.DataResponse
import com.calvinex.guangzi.api.Host
import com.calvinex.guangzi.common.checkVpnPermission
import com.calvinex.guangzi.common.fixedActivityOrientation
import com.calvinex.guangzi.common.sharedPreferences
import com.calvinex.guangzi.common.showHome
import com.calvinex.guangzi.common.showToast
import com.calvinex.guangzi.common.Setting
import com.calvinex.guangzi.event.ProxyStateEvent
import com.calvinex.guangzi.event.UserInfoEvent
import com.calvinex.guangzi.service.Core
import com.calvinex.guangzi.service.proxy.State
import com.calvinex.guangzi.service.user.FreeNode

import java.util.Timer
import java.util.TimerTask

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ProxyActivity : AppCompatActivity() {

    /**
     * Binder from the service, set in onServiceConnected.
     */
    private var serviceBinder: ServiceBinder? = null

    /**
     * The current user. Null means signed out, and button states and node requests depend on it.
     */
    private var mUserInfo: UserInfo? = null
    /**
     * Assigned nodes, loaded from preferences in initView and saved again after each successful
     * assignment. Its name ties the list to one user.
     */
    private var mHistoryNode = HistoryNode()

    /**
     * These view fields are filled in initView, which is why every use goes through a safe call.
     */
    private var mUserBtn: Button? = null
    private var mNodeBtn: Button? = null
    private var mActionHistory: ImageView? = null

    /**
     * On connect, the binder's VPN state and user are pushed into the view. onSignInStateChange
     * then decides whether to open the sign-in screen.
     */
    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName?, iBinder: IBinder?) {
            serviceBinder = iBinder as ServiceBinder
            if (serviceBinder != null) {
                loadVpnState(State.valueOf(serviceBinder!!.vpnState))
                onSignInStateChange(serviceBinder!!.userInfo)
            } else {
                loadVpnState(null)
                onSignInStateChange(null)
            }
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            // The binding stays until onDestroy unbinds it.
        }
    }

    /**
     * initView needs the layout, so it must run after setContentView. The EventBus registration
     * and the binding made here are undone in onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fixedActivityOrientation(this)
        checkVpnPermission(this)
        setContentView(R.layout.activity_proxy)

        initView()

        EventBus.getDefault().register(this)

        Core.bindService(this, mConnection)
    }

    /**
     * Any state other than Connected or Started, null included, shows the not-connected label.
     */
    private fun loadVpnState(vpnState: State?) {
        when(vpnState) {
            State.Connected -> {
                findViewById<TextView>(R.id.nodeStateText).text = "已连接"
            }
            State.Started -> {
                findViewById<TextView>(R.id.nodeStateText).text = "已启动"
            }
            else -> {
                findViewById<TextView>(R.id.nodeStateText).text = "未连接"
            }
        }
    }

    /**
     * Timer that posts MESSAGE_GET_HOST. Null means no auto-switch is running, and initAutoSwitch
     * creates a new one only then.
     */
    private var mAutoSwitchIpTimer: Timer? = null
    /**
     * Auto-switch period in seconds, read in initAutoSwitch. Zero means auto-switch is off and the
     * node button stays manual.
     */
    private var mAutoSwitchIpTime: Int = 0

    /**
     * Central handler for a user change. With null it stops the timer, resets the labels and opens
     * the sign-in screen. With a user it sets up the history, buttons and timer, and may request a
     * node.
     */
    private fun onSignInStateChange(userInfo: UserInfo?) {
        mUserInfo = userInfo

        refreshView()

        mUserBtn?.isEnabled = true

        if (mUserInfo == null) {
            stopAutoSwitch()
            if (mAutoSwitchIpTimer == null) {
                mNodeBtn?.text = "切换节点"
            }
            mUserBtn?.text = "登录账号"
            mUserBtn?.setBackgroundResource(R.color.blue)

            showSignInView()
        } else {
            // The history belongs to one user. If it is named "a" and user "b" arrives, it is
            // cleared and renamed "b".
            if (mHistoryNode.name != mUserInfo?.name) {
                mHistoryNode.clear()
                mHistoryNode.name = mUserInfo?.name.toString()
            }
            mUserBtn?.text = "切换账号"
            mUserBtn?.setBackgroundResource(R.color.red)

            // This must run before the mAutoSwitchIpTime checks below, because it is what reads
            // that setting.
            initAutoSwitch()
            if (mAutoSwitchIpTime == 0) {
                mNodeBtn?.isEnabled = true
                mNodeBtn?.text = "切换节点"
                mNodeBtn?.setBackgroundResource(R.color.blue)
            } else {
                mNodeBtn?.isEnabled = false
                mNodeBtn?.text = "自动切换节点"
                mNodeBtn?.setBackgroundResource(R.color.gray)
            }

            // With auto-switch on, the timer's first tick at delay 0 requests the node, so the
            // request here is made only when auto-switch is off.
            if (mUserInfo?.hostInfo == null && mAutoSwitchIpTime == 0) {
                getNodeFromNetwork(false)
            }
        }
    }

    /**
     * Asks for confirmation before leaving. Confirm signs out, and cancel only closes the dialog.
     */
    override fun onBackPressed() {
        if (!isFinishing) {
            val builder = AlertDialog.Builder(this)
            builder.setMessage("是否确认退出！")
                .setCancelable(false)
                .setNegativeButton(
                    "确认"
                ) { _: DialogInterface?, _: Int ->
                    signOut()
                    // The service stop and finish happen one second after signOut. The wait runs
                    // on a separate thread so the dialog callback does not block the UI thread.
                    Thread {
                        Thread.sleep(1000)
                        runOnUiThread {
                            Core.stopService()
                            finish()
                        }
                    }.start()
                }
                .setNeutralButton(
                    "取消"
                ) { dialog, _ -> dialog.cancel() }
            builder.create().show()
        }
    }

    /**
     * The timer is stopped before unbinding so no tick reaches a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopAutoSwitch()
        // onCreate always binds, so the connection is always unbound here.
        unbindService(mConnection)
        EventBus.getDefault().unregister(this)
    }

    /**
     * Releases the node with FreeNode when a token exists, then clears the user in Core. mUserInfo
     * is left as it is, so callers follow with onSignInStateChange(null).
     */
    fun signOut() {
        mUserInfo?.let {
            if (mUserInfo!!.userToken != null) {
                FreeNode(mUserInfo!!.userId, mUserInfo!!.userToken).exec()
            }
        }
        Core.removeUserInfo()
    }

    /**
     * Greys out both buttons while the sign-in screen is open.
     */
    private fun lockView() {
        mUserBtn?.isEnabled = false
        mUserBtn?.setBackgroundResource(R.color.gray)
        mNodeBtn?.isEnabled = false
        mNodeBtn?.setBackgroundResource(R.color.gray)
    }

    /**
     * The node button comes back only when a user exists. The user button's colour follows its
     * label: the signed-out label gives blue, any other gives red.
     */
    private fun unlockView() {
        mUserBtn?.isEnabled = true
        if (mUserInfo != null) {
            mNodeBtn?.isEnabled = true
            mNodeBtn?.setBackgroundResource(R.color.blue)
        }
        mUserBtn?.let {
            if ("登录账号" == it.text) {
                mUserBtn?.setBackgroundResource(R.color.blue)
            } else {
                mUserBtn?.setBackgroundResource(R.color.red)
            }
        }
    }

    /**
     * The buttons start locked, and onSignInStateChange unlocks them once the service connects.
     */
    private fun initView() {
        mUserBtn = findViewById(R.id.mUserBtn)
        mNodeBtn = findViewById(R.id.vpnSwitch)
        mActionHistory = findViewById(R.id.mActionHistory)

        lockView()

        findViewById<TextView>(R.id.versionText).text =
            "v4.7.2 - " + Build.VERSION.SDK_INT

        // This reads the history string that success in getNodeFromNetwork saves with encode.
        val historyJson = sharedPreferences(this).getString("HistoryNode", "")
        if (historyJson != null) {
            mHistoryNode = HistoryNode.decrypt(historyJson)
        }

        // The user button always signs out first and then opens sign-in through
        // onSignInStateChange(null), so it serves both sign-in and account switching.
        mUserBtn?.setOnClickListener {
            signOut()
            onSignInStateChange(null)
        }
        mNodeBtn?.setOnClickListener {
            getNodeFromNetwork(false)
        }
        mActionHistory?.setOnClickListener {
            val intent = Intent(this, HistoryActivity::class.java)
            // The request code is matched in onActivityResult. There, result SWITCH carries the
            // chosen node id.
            startActivityForResult(intent, HistoryActivity.REQUEST_CODE)
        }
    }

    /**
     * isAuto is true only for timer ticks, which leave the node button disabled and grey and
     * change only its text. reqNodeId comes from a history choice, and null sends no node id.
     */
    private fun getNodeFromNetwork(isAuto: Boolean, reqNodeId: Int? = null) {
        if (mUserInfo?.userToken == null) {
            showToast(this, "帐号已掉线，请重新登录")
            return
        }

        mUserBtn?.isEnabled = false
        mUserBtn?.setBackgroundResource(R.color.gray)
        mNodeBtn?.text = "获取节点中..."
        if (!isAuto) {
            mNodeBtn?.isEnabled = false
            mNodeBtn?.setBackgroundResource(R.color.gray)
        }
        Api.assignNode(mUserInfo?.userId, mUserInfo?.userToken, reqNodeId,
            object : Api.Callback<DataResponse<Host>> {
                // Returns true without touching the buttons if the user signed out while the
                // request ran. Otherwise it restores the buttons for the manual or auto mode and
                // returns false.
                override fun complete(): Boolean {
                    if (mUserInfo == null) return true

                    mUserBtn?.isEnabled = true
                    mUserBtn?.setBackgroundResource(R.color.red)
                    if (isAuto) {
                        mNodeBtn?.text = "自动切换节点"
                    } else {
                        mNodeBtn?.text = "切换节点"
                        mNodeBtn?.isEnabled = true
                        mNodeBtn?.setBackgroundResource(R.color.blue)
                    }
                    return false
                }

                // Code 200 with data stores the host. Code 200 with no data and any other code
                // except 1000 are shown as errors through failure.
                override fun success(result: DataResponse<Host>) {
                    when (result.code) {
                        200 -> {
                            val host = result.data
                            if (host != null) {
                                val hostInfo = host.toHostInfo()
                                Core.setHostInfo(hostInfo)
                                mUserInfo?.hostInfo = hostInfo

                                // The history is saved right after each assignment, so it survives
                                // restarts.
                                mHistoryNode.add(hostInfo)
                                val editor = sharedPreferences(this@ProxyActivity).edit()
                                editor.putString("HistoryNode", mHistoryNode.encode())
                                editor.apply()

                                refreshView()
                            } else {
                                failure("没有返回值")
                            }
                        }
                        // The session is no longer valid: drop the user and ask to sign in again
                        1000 -> {
                            Core.removeUserInfo()
                            mUserInfo = null
                            refreshView()
                            onSignInStateChange(null)
                        }
                        else -> {
                            failure(result.msg)
                        }
                    }
                }

                // Every error, from the API or from success, ends as a toast.
                override fun failure(error: String) {
                    showToast(this@ProxyActivity, error)
                }

            })
    }

    /**
     * Fills the user and host fields from mUserInfo, with "-" when there is no user or no host.
     */
    private fun refreshView() {
        if (mUserInfo != null) {
            findViewById<TextView>(R.id.userNameText).text = mUserInfo?.name
            // For example, authUsed 3 and authTotal 10 show as "3/10".
            findViewById<TextView>(R.id.userAuthText).text = String.format(
                "%s/%s",
                mUserInfo?.authUsed, mUserInfo?.authTotal
            )
            findViewById<TextView>(R.id.userAuthExpDate).text = mUserInfo?.authExpDate
        } else {
            findViewById<TextView>(R.id.userNameText).text = "-"
            findViewById<TextView>(R.id.userAuthText).text = "-"
            findViewById<TextView>(R.id.userAuthExpDate).text = "-"
        }

        if (mUserInfo?.hostInfo == null) {
            findViewById<TextView>(R.id.hostIpText).text = "-"
            findViewById<TextView>(R.id.hostNameText).text = "-"
        } else {
            findViewById<TextView>(R.id.hostIpText).text = mUserInfo?.hostInfo?.maskIp
            findViewById<TextView>(R.id.hostNameText).text = mUserInfo?.hostInfo?.name
        }
    }

    /**
     * The null check keeps a second timer from starting while one runs. For example, a setting of
     * 60 ticks first at once and then every 60000 ms.
     */
    private fun initAutoSwitch() {
        if (mAutoSwitchIpTimer == null) {
            mAutoSwitchIpTime = Setting.getInt(this, "AUTO_SWITCH_IP_TIME", 60, 7200)
            if (mAutoSwitchIpTime != 0) {
                mAutoSwitchIpTimer = Timer()
                mAutoSwitchIpTimer?.schedule(object : TimerTask() {
                    override fun run() {
                        // TimerTask runs on the timer's own thread, so the work is handed to
                        // mHandler to reach views on the main thread.
                        mHandler.sendEmptyMessage(MESSAGE_GET_HOST)
                    }
                }, 0, mAutoSwitchIpTime.toLong() * 1000)
            }
        }
    }

    /**
     * Pending messages are removed as well, so a tick already queued cannot request a node after
     * the stop.
     */
    private fun stopAutoSwitch() {
        mHandler.removeMessages(MESSAGE_GET_HOST)

        mAutoSwitchIpTimer?.cancel()
        mAutoSwitchIpTimer = null
    }

    /**
     * Locks the buttons until onActivityResult either applies the new user or unlocks them on
     * cancel.
     */
    private fun showSignInView() {
        lockView()
        val intent = Intent(this, SignInActivity::class.java)
        // The request code is matched in onActivityResult. There, the success result carries the
        // signed-in UserInfo.
        startActivityForResult(intent, SignInActivity.SIGN_IN_REQUEST_CODE)
    }

    /**
     * Uses the saved credentials, trimmed, only when both are non-empty. Otherwise it shows a
     * toast.
     */
    private fun reSignIn() {
        val username = sharedPreferences(this).getString("login_username", "")?.trim()
        val password = sharedPreferences(this).getString("login_password", "")?.trim()

        if (username != null && password != null && username.isNotEmpty() && password.isNotEmpty()) {
            Core.signIn(username, password)
        } else {
            Toast.makeText(this, "重连失败", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Created in a field initializer while the activity is built on the main thread, so it runs on
     * the main looper.
     */
    private val mHandler = Handler(Handler.Callback { message: Message ->
        if (message.what == MESSAGE_GET_HOST) {
            getNodeFromNetwork(true)
        }
        false
    })

    /**
     * A failed or cancelled sign-in only unlocks the buttons, keeping the old user state.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == SignInActivity.SIGN_IN_REQUEST_CODE) {
            if (resultCode == SignInActivity.SIGN_IN_SUCCESS_RESULT_CODE) {
                val userInfo = data?.getParcelableExtra<UserInfo>(SignInActivity.SIGN_IN_SUCCESS_RESULT_BUNDLE_KEY)
                onSignInStateChange(userInfo)
            } else {
                unlockView()
            }
        } else if (requestCode == HistoryActivity.REQUEST_CODE) {
            if (resultCode == HistoryActivity.SWITCH && data != null) {
                // Zero is the default for a missing extra and counts as no selection.
                val nodeId = data.getIntExtra("data", 0)
                if (nodeId != 0) {
                    getNodeFromNetwork(false, nodeId)
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Unlike loadVpnState, this shows "-" for states other than Connected, Started and Stopped. On
     * Connected, the MINIMIZE preference sends the user to the home screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ProxyStateEvent) {
        when(event.status) {
            State.Connected -> {
                findViewById<TextView>(R.id.nodeStateText).text = "已连接"
                if (sharedPreferences(this).getBoolean("MINIMIZE", false)) {
                    showHome(this)
                }
            }
            State.Started -> {
                findViewById<TextView>(R.id.nodeStateText).text = "已启动"
            }
            State.Stopped -> {
                findViewById<TextView>(R.id.nodeStateText).text = "未连接"
            }
            else -> {
                findViewById<TextView>(R.id.nodeStateText).text = "-"
            }
        }
    }

    /**
     * A non-null user only refreshes the fields. Null goes through the full signed-out path.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserInfoEvent(event: UserInfoEvent) {
        mUserInfo = event.userInfo
        refreshView()
        if (mUserInfo == null) {
            onSignInStateChange(null)
        }
    }

    companion object {
        /**
         * Message code used by the timer task and matched in mHandler and stopAutoSwitch.
         */
        const val MESSAGE_GET_HOST = 1

        /**
         * Opens this screen from any context.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, ProxyActivity::class.java))
        }
    }
}
