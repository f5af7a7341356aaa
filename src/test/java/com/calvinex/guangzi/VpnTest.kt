/*
 * Robolectric tests that drive the VPN flow from sign-in to stop and check what reached each
 * observable place: the node state text, the foreground notification, the routes, addresses and
 * excluded apps recorded by the ShadowVpnBuilder shadow, and the Socks flow counter. Settings go
 * into prefs before the step that should read them. Results are checked with host.until, which
 * polls a condition, and not with a single immediate assertion.
 */
package com.calvinex.guangzi

import android.app.Notification
import android.content.Intent
import android.content.pm.PackageInfo
import android.widget.CheckBox
import com.calvinex.guangzi.android.activity.SignInActivity
import com.calvinex.guangzi.service.Core
import com.calvinex.guangzi.stubs.ShadowVpnBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import socks.Socks

class VpnTest : AppTest() {
    /**
     * Follows the optional chain, so it gives null when no foreground notification has been posted
     * or it has no text extra.
     */
    private fun notificationText() =
        shadowOf(host.service).lastForegroundNotification?.extras?.getString(Notification.EXTRA_TEXT)

    @Test
    fun nodeConnectsCarriesTrafficAndStops() {
        val proxy = signIn()
        assertTrue(host.until { proxy.text(R.id.nodeStateText) == "已连接" })
        // The expected text is the state, then the text of hostIpText in brackets, then a trailing
        // space.
        assertEquals("已连接 [${proxy.text(R.id.hostIpText)}] ", notificationText())
        val tun = ShadowVpnBuilder.last
        assertEquals(listOf("10.0.0.2/32"), tun.addresses)
        tun.send(ByteArray(100))
        // A 100-byte packet appended to the tun file must raise the outgoing flow to exactly 100.
        assertTrue(host.until { Socks.getOutFlow() == 100L })

        Core.stopService()
        assertTrue(host.until { proxy.text(R.id.nodeStateText) == "未连接" })
        assertTrue(shadowOf(host.service).isForegroundStopped)
        // After the stop, the flow reads -1, the same value seen in block mode when no node is in
        // use.
        assertTrue(host.until { Socks.getOutFlow() == -1L })
    }

    @Test
    fun blockModeStartsWithNoNodeAndLeavesFilteredAppsOut() {
        // The package must exist, because the builder shadow looks each disallowed package up and
        // throws for an unknown one.
        shadowOf(host.app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.browser" })
        // com.example.mail was uninstalled after it was saved; the apps after it are still left out.
        prefs.edit().putStringSet("filter_package_names", setOf("com.example.mail", "com.example.browser")).apply()
        val signIn = launchToSignIn()
        signIn.findViewById<CheckBox>(R.id.login_block).isChecked = true
        assertTrue(host.until { host.service.getVpnState() == "Connected" })
        assertEquals("已连接 [ - ] ", notificationText())
        assertEquals(-1L, Socks.getOutFlow())
        val tun = ShadowVpnBuilder.last
        // The app's own package comes first, followed by the installed filtered package; the saved
        // package that is not installed is absent.
        assertEquals(listOf(host.app.packageName, "com.example.browser"), tun.disallowedApplications)
        assertEquals(507, tun.routes.size)
        assertTrue(tun.routes.containsAll(listOf("1.0.0.0/8", "192.1.0.0/16", "223.0.0.0/8")))
        assertFalse(tun.routes.any { it in listOf("127.0.0.0/8", "192.168.0.0/16", "192.0.0.0/8") })

        signIn.findViewById<CheckBox>(R.id.login_block).isChecked = false
        assertTrue(host.until { host.service.getVpnState() == "Stopped" })
    }

    @Test
    fun noTrafficForTheSetMinutesSwitchesNode() {
        prefs.edit().putInt("NotNetworkSwitchNode", 1).apply()
        signIn()
        val first = host.service.getUserInfo()!!.hostInfo!!.nodeIp
        assertTrue(host.until(100) { host.service.getUserInfo()?.hostInfo?.nodeIp != first })
        assertNotEquals(null, host.service.getUserInfo()!!.hostInfo)
        // After the switch, the new connection starts its flow count at 0.
        assertTrue(host.until { host.service.getVpnState() == "Connected" && Socks.getOutFlow() == 0L })
    }

    @Test
    fun minimizeOnConnectOpensTheHomeScreen() {
        prefs.edit().putBoolean("MINIMIZE", true).apply()
        signIn()
        // Passes once any intent in host.elsewhere has the home category.
        assertTrue(host.until { host.elsewhere.any { it.hasCategory(Intent.CATEGORY_HOME) } })
    }

    @Test
    fun refusedPermissionToastsAndGrantedPermissionConnects() {
        host.grantVpn = false
        val proxy = signIn()
        assertTrue(host.until { ShadowToast.getTextOfLatestToast() == "请授予应用VPN权限!" })
        // When permission is refused, the VPN stays stopped.
        assertEquals("Stopped", host.service.getVpnState())

        host.grantVpn = true
        proxy.click(R.id.vpnSwitch)
        assertTrue(host.until { host.service.getVpnState() == "Connected" })
        // The bracketed part of the notification is the node's maskIp.
        assertEquals(host.service.getUserInfo()!!.hostInfo!!.maskIp, notificationText()!!.substringAfter("[").substringBefore("]"))
    }

    @Test
    fun bootOpensTheAppOnlyWhenStartAtBootIsSet() {
        host.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Lets the broadcast be handled before the check, so a null top means nothing was opened.
        host.idle()
        assertNull(host.top())
        prefs.edit().putBoolean("POWER_BOOT", true).apply()
        host.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(host.until { host.top() is SignInActivity })
    }
}
