/*
 * Tests the screens reached from sign-in: settings with their range checks, the app filter list,
 * the update download, the member-centre link and AgentProgressView. Settings are saved through
 * SettingActivity and read back both on screen and through Setting.getInt. getInt clamps stored
 * values and reads 0 as off. Intents that leave the app land in host.elsewhere, where the tests
 * look for them. The save helpers return the latest toast. Loops that check refusals therefore
 * reset toasts first, so an earlier toast is not mistaken for the current verdict.
 */
package com.calvinex.guangzi

import android.app.DownloadManager
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import com.calvinex.guangzi.android.activity.AppFilterActivity
import com.calvinex.guangzi.android.activity.SettingActivity
import com.calvinex.guangzi.common.AgentProgressView
import com.calvinex.guangzi.common.Setting
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ScreensTest : AppTest() {
    private fun openSettings(): SettingActivity {
        launchToSignIn().click(R.id.setting_btn)
        assertTrue(host.until { host.top() is SettingActivity })
        return host.top() as SettingActivity
    }

    /**
     * Fills in the minutes and seconds of the auto-switch time and saves. The latest toast is
     * returned as the save's verdict.
     */
    private fun SettingActivity.save(minutes: String, seconds: String): String? {
        findViewById<EditText>(R.id.minuteTimeEdt).setText(minutes)
        findViewById<EditText>(R.id.secondTimeEdt).setText(seconds)
        click(R.id.saveBtn)
        return ShadowToast.getTextOfLatestToast()
    }

    private fun SettingActivity.saveNoTraffic(minutes: String): String? {
        findViewById<EditText>(R.id.notNetworkSwitchNodeEdt).setText(minutes)
        click(R.id.notNetworkSwitchNodeBtn)
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun settingsShowSaveAndReadBack() {
        var settings = openSettings()
        // Nothing is stored yet, so all three fields show 0.
        assertEquals(listOf("0", "0", "0"), listOf(R.id.notNetworkSwitchNodeEdt, R.id.minuteTimeEdt, R.id.secondTimeEdt).map { settings.text(it) })
        settings.findViewById<CheckBox>(R.id.minimizeCheckbox).isChecked = true
        settings.findViewById<CheckBox>(R.id.powerBootCheckbox).isChecked = true
        assertEquals("保存成功", settings.save("1", "30"))
        assertEquals("保存成功", settings.saveNoTraffic("5"))
        settings.click(R.id.backBtn)
        // Lets the finished settings screen close, so the next openSettings starts a fresh screen
        // that reads the stored values.
        host.idle()

        settings = openSettings()
        assertEquals(listOf("5", "1", "30"), listOf(R.id.notNetworkSwitchNodeEdt, R.id.minuteTimeEdt, R.id.secondTimeEdt).map { settings.text(it) })
        assertTrue(settings.findViewById<CheckBox>(R.id.minimizeCheckbox).isChecked)
        assertTrue(prefs.getBoolean("MINIMIZE", false) && prefs.getBoolean("POWER_BOOT", false))
        // 1 minute 30 seconds is stored as 90 seconds, inside the 60..7200 range that getInt
        // clamps to.
        assertEquals(90, Setting.getInt(settings, "AUTO_SWITCH_IP_TIME", 60, 7200))
        // 0 turns both off and reads back as 0.
        assertEquals("保存成功", settings.save("0", "0"))
        assertEquals("保存成功", settings.saveNoTraffic("0"))
        assertEquals(0, Setting.getInt(settings, "AUTO_SWITCH_IP_TIME", 60, 7200))
        assertEquals(0, Setting.getInt(settings, "NotNetworkSwitchNode", 1, 120))
    }

    @Test
    fun settingsOutOfRangeAreRefused() {
        val settings = openSettings()
        // Each pair is refused. 0:59 is 59 seconds, below 60. 120:01 is 7201 seconds, above 7200.
        // "x" is not a number.
        for ((minutes, seconds) in listOf("0" to "59", "120" to "1", "x" to "0")) {
            ShadowToast.reset()
            assertEquals("超出范围", settings.save(minutes, seconds))
        }
        // No-traffic minutes above 120, negative values and an empty field are refused, while 120
        // is accepted further down.
        for (minutes in listOf("121", "-1", "")) {
            ShadowToast.reset()
            assertEquals("超出范围", settings.saveNoTraffic(minutes))
        }
        // Refused saves leave neither key behind.
        assertFalse(prefs.contains("AUTO_SWITCH_IP_TIME") || prefs.contains("NotNetworkSwitchNode"))
        assertEquals("保存成功", settings.save("120", "0"))
        assertEquals("保存成功", settings.saveNoTraffic("120"))
    }

    @Test
    fun appListSavesTheCheckedApps() {
        val pm = shadowOf(host.app.packageManager)
        // Installs one ordinary and one system app, so the system-app filter has something to
        // hide.
        for ((name, flags) in listOf("com.example.browser" to 0, "com.example.system" to ApplicationInfo.FLAG_SYSTEM)) {
            pm.installPackage(PackageInfo().apply {
                packageName = name
                applicationInfo = ApplicationInfo().apply { packageName = name; this.flags = flags }
            })
        }
        // The saved selection that the list must show as its only checked row.
        prefs.edit().putStringSet("filter_package_names", setOf("com.example.system")).apply()
        openSettings().click(R.id.appFilterBtn)
        assertTrue(host.until { host.top() is AppFilterActivity })
        val filter = host.top()!!
        val list = filter.findViewById<ListView>(R.id.list_view)
        val names = { (0 until list.adapter.count).map { list.adapter.getView(it, null, list).findViewById<android.widget.TextView>(R.id.value).text.toString() } }
        assertEquals(setOf("com.example.browser", "com.example.system"), names().toSet())
        // single fails unless exactly one row is checked, and that row must be the saved system
        // app.
        val saved = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
            .single { it.findViewById<CheckBox>(R.id.is_change).isChecked }
        assertEquals("com.example.system", saved.findViewById<android.widget.TextView>(R.id.value).text.toString())

        filter.findViewById<CheckBox>(R.id.mFilterSystemAppBtn).isChecked = true
        // With system apps hidden, only the ordinary app remains, at position 0.
        assertEquals(listOf("com.example.browser"), names())
        // Checks the browser row. After saving, the set holds only the browser, so the hidden
        // system app is not kept.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        filter.click(R.id.saveBtn)
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast())
        assertEquals(setOf("com.example.browser"), prefs.getStringSet("filter_package_names", null))
        assertTrue(filter.isFinishing)
    }

    @Test
    fun versionCheckOffersNoUpdateAndUpdateDownloadsThenOpensTheInstaller() {
        val signIn = launchToSignIn()
        // A second of running lets the version check answer. No update is offered, so the update
        // bar stays hidden.
        host.until(1) { false }
        assertEquals(View.GONE, signIn.findViewById<View>(R.id.llUpdate).visibility)
        val manager = shadowOf(host.app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)

        // Calls update directly with an APK address on the backend's port, which queues a
        // DownloadManager request and shows a progress dialog.
        signIn.update("http://127.0.0.1:${backend.port()}/apk/failed.apk")
        val failed = manager.getRequest(manager.requestCount - 1L)
        assertTrue(ShadowDialog.getLatestDialog() is ProgressDialog && ShadowDialog.getLatestDialog().isShowing)
        // Robolectric's DownloadManager never finishes a request by itself, so the test sets the
        // outcome. A failure must dismiss the dialog.
        shadowOf(failed).setStatus(DownloadManager.STATUS_FAILED)
        assertTrue(host.until { !ShadowDialog.getLatestDialog().isShowing })

        signIn.update("http://127.0.0.1:${backend.port()}/apk/guangzi.apk")
        val request = manager.getRequest(manager.requestCount - 1L)
        assertEquals("guangzi.apk", shadowOf(request).uri.lastPathSegment)
        // The file is saved under a fixed name, not the one from the download address.
        assertTrue(shadowOf(request).destination.toString().endsWith("光子.apk"))
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL)
        // Success hands the file to the installer with a view intent of the APK type. No screen of
        // the app answers it, so Host keeps it in elsewhere.
        assertTrue(host.until { host.elsewhere.any { it.type == "application/vnd.android.package-archive" } })
        assertEquals(Intent.ACTION_VIEW, host.elsewhere.last().action)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun memberCentreOpensItsPage() {
        launchToSignIn().click(R.id.userCenter)
        host.idle()
        // The page opens outside the app, so its intent shows up in elsewhere.
        assertEquals("http://www.member-center.example", host.elsewhere.single { it.action == Intent.ACTION_VIEW }.dataString)
    }

    @Test
    fun progressViewMeasuresDrawsAndAnimatesOnlyWhileBusy() {
        val view = AgentProgressView(host.app)
        view.measure(0, 0)
        // measure(0, 0) passes unspecified specs, and the view answers with a 120 dp square
        // converted to pixels by the display density.
        val size = (120 * host.app.resources.displayMetrics.density).toInt()
        assertEquals(size, view.measuredWidth)
        assertEquals(size, view.measuredHeight)
        val timer = AgentProgressView::class.java.getDeclaredField("mTimer").apply { isAccessible = true }
        val canvas = Canvas(Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888))
        // States 1, 3 and 4 keep an animation timer, while 0 and 2 leave none.
        for ((state, busy) in listOf(0 to false, 1 to true, 2 to false, 3 to true, 4 to true)) {
            view.setState(state)
            view.draw(canvas)
            assertEquals(busy, timer.get(view) != null)
        }
        view.setState(AgentProgressView.STATE_CONNECTED)
        // The connected state stops the timer too.
        assertNull(timer.get(view))
    }
}
