/*
 * Starts the Socks tunnel on the tun descriptor toward profile's ip:port with its credentials,
 * then runs a watchdog thread that polls the Socks traffic counters every 10 seconds. If neither
 * counter grows for longer than mTime, the watchdog fires NoNetwork once and exits. It also exits
 * when a counter goes backwards or when stop sets mStopped. stop only ends the watchdog and makes
 * no call into Socks.
 */
package com.calvinex.guangzi.service.proxy

import android.os.ParcelFileDescriptor
import socks.Socks

class SocksConnection(private val tun: ParcelFileDescriptor, private val profile: Profile) : Connection {

    interface NoNetwork {
        // 网络断开
        fun onNetworkErr()
    }


    //存活时间，当网络流量不变的情况下，在该段时间后触发网络异常回调。单位毫秒
    private var mTime = 1000 * 60 * 10
    private var mNoNetwork: NoNetwork? = null
    private var lastUpdated = System.currentTimeMillis()
    private var mInFlow: Long = 0
    private var mOutFlow: Long = 0
    @Volatile
    private var mStopped: Boolean = false

    override fun start() {
        Socks.run(
            tun.getFd().toLong(), profile.ip + ":" + profile.port,
            profile.username,
            profile.password
        )
        Thread(object : Runnable {
            override fun run() {
                while (!mStopped) {
                    //判断流量信息，当一段时间内无网络流量传输时，触发网络异常回调
                    val inFlow = Socks.getInFlow()
                    val outFlow = Socks.getOutFlow()
                    // A -1 from either counter skips this sample and leaves lastUpdated unchanged.
                    if (inFlow != -1L && outFlow != -1L) {
                        if (inFlow < mInFlow || outFlow < mOutFlow) {
                            //针对流量更新<已存储流量
                            break
                        }
                        val n = System.currentTimeMillis()
                        if (inFlow == mInFlow && outFlow == mOutFlow) {
                            // Example: a 2-minute setting gives an mTime of 120000 ms; polling
                            // every 10 s, the callback fires on the first check more than 120 s
                            // after the last counter change.
                            if (n - lastUpdated > mTime) {
                                //无流量传输，默认10分钟后触发回调
                                mNoNetwork?.onNetworkErr()
                                break
                            }
                        } else {
                            lastUpdated = n
                            mInFlow = inFlow
                            mOutFlow = outFlow
                        }
                    }
                    Thread.sleep(10 * 1000L)
                }
            }
        }).start()
    }

    override fun stop() {
        mStopped = true
    }

    /**
     * 当[minutes]分钟内没有发现流量传输，则触发回调方法[netWorkError.onNetworkErr]
     *
     * @param minutes 分钟
     * @param netWorkError 网络异常回调
     */
    fun setNetworkErrorCallback(minutes: Int, netWorkError: NoNetwork) {
        // Minutes to milliseconds: 120 becomes 7,200,000.
        mTime = minutes * 1000 * 60
        mNoNetwork = netWorkError
    }
}
