package com.calvinex.guangzi.common

import java.util.Random

object StringUtils {
    fun getMaskIp(ip: String): String {
        val ips = ip.split("\\.".toRegex())
            .toTypedArray()
        val randomIndex = Random().nextInt(4)
        ips[randomIndex] = "*"
        return ips.joinToString(".")
    }
}
