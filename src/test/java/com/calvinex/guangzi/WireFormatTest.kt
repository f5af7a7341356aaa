/*
 * Checks that Aes round-trips text through its hex form, and that HistoryNode keeps its entries,
 * name and cap through encode and decrypt.
 */
package com.calvinex.guangzi

import com.calvinex.guangzi.aidl.HistoryNode
import com.calvinex.guangzi.aidl.HostInfo
import com.calvinex.guangzi.common.Aes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class WireFormatTest {
    @Test
    fun aesEncodesBothWays() {
        // Mixes non-ASCII characters with a control character, so the round trip covers multi-byte
        // and unprintable input.
        val text = "user_name=光子&password=p\u0001w"
        val hex = Aes.bytes2HexStr(Aes.xor(text).toByteArray())
        // Two hex characters per byte.
        assertEquals(hex.length, Aes.xor(text).toByteArray().size * 2)
        assertEquals(text, Aes.decrypt(hex))
        assertNull(Aes.decrypt(""))
        // Both empty input and non-hex input decrypt to null.
        assertNull(Aes.decrypt("zz"))
    }

    @Test
    fun historyKeepsNewestFirstWithinItsCapAcrossEncoding() {
        val history = HistoryNode()
        history.mHistoryNodeCount = 2
        history.name = "demo"
        for (id in 1..3) history.add(HostInfo().apply { nodeId = id })
        val back = HistoryNode.decrypt(history.encode())
        // With a cap of 2, the three adds keep only ids 3 and 2, newest first, and id 1 is
        // dropped.
        assertEquals(listOf(3, 2), back.data.map { it.nodeId })
        assertEquals("demo", back.name)
        assertEquals(2, back.mHistoryNodeCount)
        // Decrypting empty text gives a cap of 50.
        assertEquals(50, HistoryNode.decrypt("").mHistoryNodeCount)
    }
}
