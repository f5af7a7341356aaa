/*
 * Sign-in screen that restores saved credentials and options from shared preferences. It can log
 * in automatically after a two-second delay and returns the user info to its caller on success.
 * Automatic login is a delayed message on mHandler, and any action that takes over from it removes
 * that message: tapping a field, opening settings, starting an update, unchecking the option or a
 * manual login. The block-mode checkbox either starts the VPN service after VpnService consent or
 * stops it. A version check on creation can reveal an update banner that downloads a new APK.
 */
package com.calvinex.guangzi.android.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.calvinex.guangzi.R
import com.calvinex.guangzi.api.Api
import com.calvinex.guangzi.api.DataResponse
import com.calvinex.guangzi.api.User
import com.calvinex.guangzi.api.Version
import com.calvinex.guangzi.common.DownloadHelper
import com.calvinex.guangzi.common.checkVpnPermission
import com.calvinex.guangzi.common.fixedActivityOrientation
import com.calvinex.guangzi.common.sharedPreferences
import com.calvinex.guangzi.common.showToast
import com.calvinex.guangzi.service.Core

class SignInActivity : AppCompatActivity() {

    /**
     * Set when a login request is sent and cleared only in the callback's complete(). Until then,
     * repeated taps or a late automatic message are ignored.
     */
    private var mSignInLock = false
    /**
     * Bound to the looper of the thread that constructs the activity, so the delayed message runs
     * login() on the UI thread.
     */
    private val mHandler = Handler(object : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {
            when (msg.what) {
                MESSAGE_AUTOMATE_LOGIN -> login()
            }
            return false
        }
    })
    /**
     * Shared by both text fields: a tap means the user is editing, so any pending automatic login
     * is cancelled.
     */
    private val mEditTextOnClickListener = object : View.OnClickListener {
        override fun onClick(p0: View?) {
            mHandler.removeMessages(MESSAGE_AUTOMATE_LOGIN)
        }

    }
    private val mOnCheckedChangeListener = object : CompoundButton.OnCheckedChangeListener {

        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            // Identifies the changed box by comparing it with views looked up on each call;
            // changes from any other button match no branch and are ignored.
            when (buttonView) {
                findViewById<CheckBox>(R.id.login_automate) -> {
                    val preferences = sharedPreferences(this@SignInActivity)
                    val editor = preferences.edit()
                    editor.putBoolean("login_automate", isChecked)
                    editor.apply()
                    // Unchecking also cancels an automatic login that initView has already
                    // scheduled.
                    if (!isChecked) {
                        mHandler.removeMessages(MESSAGE_AUTOMATE_LOGIN)
                    }
                }
                findViewById<CheckBox>(R.id.login_block) -> {
                    val preferences = sharedPreferences(this@SignInActivity)
                    val editor = preferences.edit()
                    editor.putBoolean("black_mode", isChecked)
                    editor.apply()
                    // Checking asks for VPN consent if needed and then starts the service;
                    // unchecking stops the service at once.
                    if (isChecked) {
                        startVpnWithPermission()
                    } else {
                        Core.stopService()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fixedActivityOrientation(this)
        checkVpnPermission(this)
        // The layout must be set before initView, which looks up and fills every widget.
        setContentView(R.layout.activity_main)
        initView()
        checkVersion()
    }

    private fun checkVersion() {// 版本检测
        Api.checkVersion(object : Api.Callback<DataResponse<Version>> {
            override fun complete(): Boolean {
                return false
            }

            override fun success(result: DataResponse<Version>) {
                try {
                    // Only code 0 with non-null data can reveal the banner. A version_code of 99
                    // or less returns without showing it, and failures or exceptions leave the
                    // screen unchanged.
                    if (result.code == 0 && result.data != null) {
                        if (result.data!!.version_code <= 99) {
                            return
                        }
                        // The URL is captured here, so the banner's click handler downloads the
                        // link from this response.
                        val downloadUrl = result.data!!.download_url
                        val llUpdate = findViewById<LinearLayout>(R.id.llUpdate)
                        llUpdate.visibility = View.VISIBLE
                        llUpdate.setOnClickListener(object :
                            View.OnClickListener {
                            override fun onClick(v: View?) {
                                update(downloadUrl)
                            }

                        })
                    }
                } catch (e: Exception) {
                }
            }

            override fun failure(error: String) {
            }

        })
    }

    fun update(url: String) {
        // Cancels automatic login so a pending login cannot finish this screen while the download
        // starts. The banner is then hidden so it cannot be tapped again.
        mHandler.removeMessages(MESSAGE_AUTOMATE_LOGIN)
        findViewById<LinearLayout>(R.id.llUpdate).visibility = View.GONE
        DownloadHelper(this).downloadAPK(url, "光子.apk")
    }

    /**
     * Request code used by startVpnWithPermission and onActivityResult to recognise the consent
     * result.
     */
    private val REQUEST_CONNECT = 1
    private fun startVpnWithPermission() {
        // prepare returns an Intent while the user still has to grant VPN consent, and null once
        // consent is granted. In the null case the result handler is called directly with
        // RESULT_OK, so both paths start the service the same way.
        val intent = VpnService.prepare(this)
        if (intent != null) {
            startActivityForResult(intent, REQUEST_CONNECT)
        } else {
            onActivityResult(REQUEST_CONNECT, Activity.RESULT_OK, null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {


        when (requestCode) {
            REQUEST_CONNECT -> {
                // Any other result, such as a dismissed consent dialog, only shows a toast; the
                // block checkbox stays checked.
                if (resultCode == Activity.RESULT_OK) {
                    Core.startService()
                } else {
                    showToast(this, "请授予应用VPN权限")
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun initView() {
        val version = "v4.7.2 - " + Build.VERSION.SDK_INT;
        findViewById<TextView>(R.id.v_name).text = version
        // Checkbox states are restored before their listeners are attached further down. As a
        // result, restoring them neither rewrites preferences nor starts the VPN, which is handled
        // explicitly at the end instead.
        val automate = sharedPreferences(this).getBoolean("login_automate", false)
        findViewById<CheckBox>(R.id.login_automate).isChecked = automate
        val isBlock = sharedPreferences(this).getBoolean("black_mode", false)
        findViewById<CheckBox>(R.id.login_block).isChecked = isBlock
        val username = sharedPreferences(this).getString("login_username", "")
        findViewById<EditText>(R.id.username).setText(username)
        val password = sharedPreferences(this).getString("login_password", "")
        findViewById<EditText>(R.id.password).setText(password)
        findViewById<TextView>(R.id.setting_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mHandler.removeMessages(MESSAGE_AUTOMATE_LOGIN)
                SettingActivity.start(this@SignInActivity)
            }

        })
        findViewById<EditText>(R.id.username).setOnClickListener(mEditTextOnClickListener)
        findViewById<EditText>(R.id.password).setOnClickListener(mEditTextOnClickListener)
        findViewById<Button>(R.id.loginBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                login()
            }

        })
        findViewById<CheckBox>(R.id.login_block).setOnCheckedChangeListener(mOnCheckedChangeListener)
        findViewById<CheckBox>(R.id.login_automate).setOnCheckedChangeListener(mOnCheckedChangeListener)
        // 会员中心
        findViewById<TextView>(R.id.userCenter).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.member-center.example"))
                startActivity(intent)
            }

        })

        // The automatic login waits 2000 ms, which leaves time for a tap to cancel it.
        if (automate) {
            mHandler.sendEmptyMessageDelayed(MESSAGE_AUTOMATE_LOGIN, 2000)
        }
        // On each creation, brings the service in line with the stored block mode: start it with
        // consent when the mode is on, stop it otherwise.
        if (isBlock) {
            startVpnWithPermission()
        } else {
            Core.stopService()
        }
    }

    private fun login() {
        // Both guards matter for the delayed message, which can arrive after the screen has
        // started finishing or while a manual login is still pending.
        if (isFinishing) {
            return
        }
        if (mSignInLock) {
            return
        }
        // Clears any queued automatic login so it cannot fire a second request after this one.
        mHandler.removeMessages(MESSAGE_AUTOMATE_LOGIN)
        val username = findViewById<EditText>(R.id.username).text.toString().trim()
        val password = findViewById<EditText>(R.id.password).text.toString().trim()
        // The fields are trimmed first, so input made only of spaces counts as empty.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            showToast(this, "账号或密码不能为空")
            return
        }
        // Disabled and relabelled before the request is sent. complete() makes the button
        // clickable again, and failure() restores its label.
        findViewById<Button>(R.id.loginBtn).isClickable = false;
        mSignInLock = true
        findViewById<Button>(R.id.loginBtn).setText("登录中...")
        Api.login(username, password, object : Api.Callback<DataResponse<User>> {
            override fun complete(): Boolean {
                mSignInLock = false
                findViewById<Button>(R.id.loginBtn).isClickable = true;
                return false
            }

            override fun failure(error: String) {
                findViewById<Button>(R.id.loginBtn).setText("立即登录")
                showToast(this@SignInActivity, error)
            }

            override fun success(result: DataResponse<User>) {
                // For 200 with data, saves the credentials, hands the info to Core and finishes
                // with SIGN_IN_SUCCESS_RESULT_CODE, with the info under
                // SIGN_IN_SUCCESS_RESULT_BUNDLE_KEY. For 1002, shows the server message. Any other
                // code appears in the error text; for example, 500 shows it in brackets as [500].
                when (result.code) {
                    200 -> // Success
                    {
                        val user = result.data
                        if (user != null) {
                            val userInfo = user.toUserInfo()


                            saveLoginInfo()
                            Core.setUserInfo(userInfo)
                            val intent = Intent()
                            intent.putExtra(SIGN_IN_SUCCESS_RESULT_BUNDLE_KEY, userInfo)
                            setResult(
                                SIGN_IN_SUCCESS_RESULT_CODE,
                                intent
                            )
                            finish()
                        } else {
                            // Calls this callback's own failure, so a 200 without data is handled
                            // like any other failed login.
                            failure("没有返回值")
                        }
                    }
                    1002 ->
                    {
                        failure(result.msg)
                    }
                    else -> {
                        failure("登录失败 错误码[" + result.code + "]")
                    }
                }
            }

        })
    }

    /**
     * Reads the fields again and stores them trimmed, the same form the login request used, so
     * initView pre-fills them next time.
     */
    private fun saveLoginInfo() {
        val preferences = sharedPreferences(this)
        val editor = preferences.edit()
        editor.putString("login_username", findViewById<EditText>(R.id.username).text.toString().trim())
        editor.putString("login_password", findViewById<EditText>(R.id.password).text.toString().trim())
        editor.apply()
    }

    companion object {

        fun start(context: Context) {
            val intent = Intent(context, SignInActivity::class.java)
            context.startActivity(intent)
        }

        /**
         * The what value of the delayed automatic-login message; only mHandler's callback reacts
         * to it.
         */
        private const val MESSAGE_AUTOMATE_LOGIN = 16

        const val SIGN_IN_REQUEST_CODE = 2000  // Request code

        const val SIGN_IN_SUCCESS_RESULT_CODE = 4000  // Result code
        const val SIGN_IN_SUCCESS_RESULT_BUNDLE_KEY = "bundle"  // Bundle key
    }
}
