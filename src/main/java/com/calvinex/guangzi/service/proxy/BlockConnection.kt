/*
 * Implements Connection by reading the tun descriptor on a background thread and discarding every
 * packet, so traffic routed into the interface goes nowhere. start does nothing while a thread
 * exists, and stop interrupts and forgets that thread.
 */
package com.calvinex.guangzi.service.proxy

import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.nio.Buffer
import java.nio.ByteBuffer

class BlockConnection : Connection {
    private val tunInterface: ParcelFileDescriptor
    private var mThread: Thread? = null

    constructor(tunInterface: ParcelFileDescriptor) {
        this.tunInterface = tunInterface
    }
    override fun stop() {
        if (mThread != null) {
            mThread?.interrupt()
            mThread = null
        }
    }


    //读取并丢弃接口上的所有数据包，阻断流量
    override fun start() {
        if (mThread == null) {
            val r = object : Runnable {
                override fun run() {
                    try {
                        val `in` =
                            FileInputStream(tunInterface.getFileDescriptor())
                        // 32767 bytes per read; each read fills the array from index 0, so earlier
                        // contents are simply overwritten.
                        val buf = ByteBuffer.allocate(32767)
                        while (true) {
                            val read = `in`.read(buf.array())
                            if (read > 0) {
                                (buf as Buffer).limit(read)
                                (buf as Buffer).clear()
                            } else {
                                //当数据包为空时，休眠一小会儿，避免空循环
                                Thread.sleep(500)
                            }
                        }
                    } catch (e: Exception) {
                    } finally {
                        try {
                            // Closing here releases the descriptor on whichever path ends the
                            // loop, including the InterruptedException thrown from sleep after
                            // stop.
                            tunInterface.close()
                        } catch (e: Exception) {
                        }
                    }
                }
            }

            mThread = Thread(r)
            mThread!!.start()
        }
    }
}
