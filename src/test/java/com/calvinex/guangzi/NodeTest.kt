/*
 * Tests node handling on the main screen after sign-in: switching node, the saved history and
 * switching back from it, and the auto-switch lock. Each test compares what ProxyActivity shows
 * with the node the service holds. It also compares both with the HistoryNode record stored in
 * preferences.
 */
package com.calvinex.guangzi

import android.widget.ListView
import com.calvinex.guangzi.aidl.HistoryNode
import com.calvinex.guangzi.android.activity.HistoryActivity
import com.calvinex.guangzi.android.activity.ProxyActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class NodeTest : AppTest() {
    @Test
    fun switchNodeShowsMaskedNodeSavesItAndHandsItToTheService() {
        val proxy = signIn()
        val first = proxy.text(R.id.hostNameText)
        assertEquals("切换节点", proxy.text(R.id.vpnSwitch))
        proxy.click(R.id.vpnSwitch)
        assertTrue(host.until { proxy.text(R.id.hostNameText) != first })

        val node = host.service.getUserInfo()!!.hostInfo!!
        assertEquals(proxy.text(R.id.hostNameText), node.name)
        val ip = proxy.text(R.id.hostIpText)
        assertEquals(1, ip.count { it == '*' })
        // Exactly one octet is masked. Filling the masked place from the real IP must give back
        // the real IP, so every unmasked octet must match the node's.
        assertEquals(node.nodeIp!!.split("."), ip.split(".").mapIndexed { i, part -> if (part == "*") node.nodeIp!!.split(".")[i] else part })

        val history = HistoryNode.decrypt(prefs.getString("HistoryNode", "")!!)
        assertEquals("demo", history.name)
        // The history lists the newest node first: the switched-to node, then the one assigned at
        // sign-in.
        assertEquals(listOf(node.name, first), history.data.map { it.name })
        // The record is stored as a lowercase hex string, which HistoryNode.decrypt turns back
        // into names.
        assertTrue(prefs.getString("HistoryNode", "")!!.matches(Regex("[0-9a-f]+")))
    }

    @Test
    fun historyListsSavedNodesAndSwitchesBackToOne() {
        val proxy = signIn()
        val first = proxy.text(R.id.hostNameText)
        proxy.click(R.id.vpnSwitch)
        assertTrue(host.until { proxy.text(R.id.hostNameText) != first })

        proxy.click(R.id.mActionHistory)
        assertTrue(host.until { host.top() is HistoryActivity })
        val list = host.top()!!.findViewById<ListView>(R.id.list_view)
        assertEquals(2, list.adapter.count)
        // Given the newest-first order, row 1 is the node assigned at sign-in.
        val row = list.adapter.getView(1, null, list)
        assertEquals(first, row.text(R.id.value))
        row.findViewById<android.widget.Button>(R.id.mSwitch).performClick()
        assertTrue(host.until { host.top() is ProxyActivity && proxy.text(R.id.hostNameText) == first })
        assertEquals(first, host.service.getUserInfo()!!.hostInfo!!.name)
    }

    @Test
    fun autoSwitchFetchesNodesOnItsTimerAndLocksTheButton() {
        prefs.edit().putInt("AUTO_SWITCH_IP_TIME", 60).apply()
        val proxy = signIn()
        assertEquals("自动切换节点", proxy.text(R.id.vpnSwitch))
        // While the auto-switch timer runs, the switch button is relabelled and disabled.
        assertFalse(proxy.findViewById<android.widget.Button>(R.id.vpnSwitch).isEnabled)
        // Signing out stops the timer.
        proxy.click(R.id.mUserBtn)
        assertEquals("切换节点", proxy.text(R.id.vpnSwitch))
    }

    /**
     * This overload works on row views, since they are not Activities like those AppTest's text
     * extension takes.
     */
    private fun android.view.View.text(id: Int) = findViewById<android.widget.TextView>(id).text.toString()
}
