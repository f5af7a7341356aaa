/*
 * Keeps recently used HostInfo entries newest first, capped in size, and stores them as a string:
 * encode turns the JSON into hex after Aes.xor, and decrypt reads such a string through
 * Aes.decrypt.
 */
package com.calvinex.guangzi.aidl

import com.calvinex.guangzi.common.Aes

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 最近使用的节点
 */
@Serializable
class HistoryNode {
    /**
     * Sets the cap on data, and it is serialized too, so a decoded history keeps its own limit.
     */
    var mHistoryNodeCount: Int = 50
    var name: String = ""
    var data: MutableList<HostInfo> = mutableListOf()

    fun encode() : String {
        return Aes.bytes2HexStr(Aes.xor(Json.encodeToString(this)).toByteArray())
    }

    // 新节点放在最前，超出上限时移除最后一个
    fun add(info: HostInfo) {
        data.add(0, info)
        if (data.size > mHistoryNodeCount) {
            data.removeLast()
        }
    }

    fun clear() {
        data.clear()
    }

    companion object {
        fun decrypt(value: String) : HistoryNode {
            val json = Aes.decrypt(value)
            // A null result gives an empty history rather than an error.
            if (json == null) {
                return HistoryNode()
            }

            return Json.decodeFromString(serializer(), json)
        }
    }
}
