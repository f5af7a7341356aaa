/*
 * Shows and saves app options. The two checkboxes write booleans through Setting as soon as they
 * toggle. The node-switch value and the auto switch IP interval are typed into text fields and are
 * only written when their buttons are pressed. initData fills every widget from Setting before
 * initListener attaches any handler, so loading the stored values never fires a save. The interval
 * is stored as total seconds but shown as minutes plus seconds. Bad or out-of-range input shows a
 * toast and leaves the stored value unchanged.
 */
package com.calvinex.guangzi.android.activity

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.calvinex.guangzi.R
import com.calvinex.guangzi.common.Setting

class SettingActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        initView()
    }

    private fun initView() {
        // Data must be loaded before the listeners are attached; otherwise the isChecked
        // assignments in initData would trigger the checkbox listeners and write the same values
        // straight back.
        initData()
        initListener()
    }

    private fun initData() {
        // Minimize
        findViewById<CheckBox>(R.id.minimizeCheckbox).isChecked = Setting.getBoolean(this, "MINIMIZE")
        // Auto Start
        findViewById<CheckBox>(R.id.powerBootCheckbox).isChecked = Setting.getBoolean(this, "POWER_BOOT")
        // 断网切换节点
        val switchNode = Setting.getInt(this, "NotNetworkSwitchNode", 1, 120);
        findViewById<EditText>(R.id.notNetworkSwitchNodeEdt).setText(switchNode.toString())

        // Auto switch IP time
        var autoSwitchIpTime = Setting.getInt(this, "AUTO_SWITCH_IP_TIME", 60, 3600 * 2)
        // The stored value is in seconds. For example, 150 shows as 2 in the minute field and 30
        // in the second field.
        val minuteTime = autoSwitchIpTime / 60
        val secondTime = autoSwitchIpTime % 60
        findViewById<EditText>(R.id.minuteTimeEdt).setText(minuteTime.toString())
        findViewById<EditText>(R.id.secondTimeEdt).setText(secondTime.toString())

        // The app filter row is made visible and given a click handler only on Lollipop (API 21)
        // or newer. On older devices it keeps the visibility set in the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById<RelativeLayout>(R.id.appFilterLayout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.appFilterBtn).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    AppFilterActivity.start(this@SettingActivity)
                }

            })
        }
    }

    private fun initListener() {
        findViewById<Button>(R.id.saveBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                try {
                    val minuteEdt = findViewById<EditText>(R.id.minuteTimeEdt)
                    // toInt throws on empty or non-numeric text, and the catch below turns that
                    // into the same range toast.
                    val minuteTime = minuteEdt.text.toString().toInt()

                    val secondEdt = findViewById<EditText>(R.id.secondTimeEdt)
                    val secondTime = secondEdt.text.toString().toInt()
                    var totalTime = minuteTime * 60 + secondTime;
                    // Accepted totals are 0, or 60 to 7200 seconds. For example, 2 min 30 s gives
                    // 150 and is saved, 0 min 45 s gives 45 and is rejected, and 0 min 0 s gives 0
                    // and is saved.
                    if ((totalTime < 60 || totalTime > 60 * 60 * 2) && totalTime != 0) {
                        Toast.makeText(this@SettingActivity, "超出范围", Toast.LENGTH_SHORT).show()
                        return;
                    }
                    Setting.setInt(this@SettingActivity, "AUTO_SWITCH_IP_TIME", totalTime)
                } catch (e: Exception) {
                    Toast.makeText(this@SettingActivity, "超出范围", Toast.LENGTH_SHORT).show()
                    return;
                }
                // Reached only when neither the range check nor the catch returned early, so this
                // toast means the value was written.
                Toast.makeText(this@SettingActivity, "保存成功", Toast.LENGTH_SHORT).show()
            }

        })
        // Back
        findViewById<ImageView>(R.id.backBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }

        })
        // Minimize
        findViewById<CheckBox>(R.id.minimizeCheckbox).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // Written on each toggle; the checkboxes have no separate save step.
                Setting.setBoolean(this@SettingActivity, "MINIMIZE", isChecked)
            }

        })
        // Auto Start
        findViewById<CheckBox>(R.id.powerBootCheckbox).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                Setting.setBoolean(this@SettingActivity, "POWER_BOOT", isChecked)
            }

        })
        // 断网切换节点
        findViewById<Button>(R.id.notNetworkSwitchNodeBtn).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                try {
                    val edt = findViewById<EditText>(R.id.notNetworkSwitchNodeEdt);
                    val switchNode = edt.text.toString().toInt()
                    // Both bounds are inclusive: 0 and 120 are saved, while -1 or 121 are
                    // rejected.
                    if (switchNode < 0 || switchNode > 120){
                        Toast.makeText(this@SettingActivity, "超出范围", Toast.LENGTH_SHORT).show()
                        return;
                    }
                    Setting.setInt(this@SettingActivity, "NotNetworkSwitchNode", switchNode)
                }catch (e: Exception){
                    Toast.makeText(this@SettingActivity, "超出范围", Toast.LENGTH_SHORT).show()
                    return;
                }
                Toast.makeText(this@SettingActivity, "保存成功", Toast.LENGTH_SHORT).show()
            }

        });
    }

    companion object {

        /**
         * Opens this screen with no extras; every value it shows is read from Setting in initData.
         */
        fun start(context: Context) {
            val intent = Intent(context, SettingActivity::class.java)
            context.startActivity(intent)
        }
    }
}
