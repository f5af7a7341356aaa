/*
 * Holds one server entry that kotlinx.serialization can decode and Java serialization can carry,
 * and converts it into a HostInfo record, turning the port into text and passing the ip through
 * StringUtils.getMaskIp for a display form.
 */
package com.calvinex.guangzi.api

import com.calvinex.guangzi.aidl.HostInfo
import com.calvinex.guangzi.common.StringUtils
import java.text.DateFormat
import java.util.Date
import kotlinx.serialization.Serializable

@Serializable
data class Host(
    var ip: String,
    var location: String,
    var socks5_port: Int,
    var token: String,
    var v6: Boolean,
    var node_id: Int,
) : java.io.Serializable {
    fun toHostInfo(): HostInfo {
        val hostInfo = HostInfo()
        hostInfo.name = location
        hostInfo.maskIp = StringUtils.getMaskIp(ip)
        hostInfo.nodeIp = ip
        hostInfo.nodePort = socks5_port.toString()
        hostInfo.nodeSecret = token
        hostInfo.nodeVersion = if (v6) "v6" else "v5"
        // The time stamp marks when this conversion ran, formatted in the default locale's
        // date-time style.
        hostInfo.time = DateFormat.getDateTimeInstance().format(Date())
        hostInfo.nodeId = node_id
        return hostInfo
    }
}
