/*
 * Sends a URL and parameter string through Socks on a new thread for each call and delivers the
 * outcome on the main thread. start builds a Task and runs it. The Task picks the Socks call, then
 * posts a Message with the result to its own main-looper Handler. That Handler passes a non-empty
 * body to onSuccess and otherwise calls onFailure with a SocketTimeoutException.
 */
package com.calvinex.guangzi.common

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import com.calvinex.guangzi.common.httpdns.HttpDNS
import java.io.IOException
import java.net.SocketTimeoutException
import socks.Socks

object Http {
    @JvmStatic
    fun start(url: String, param: String, callback: Callback?) {
        Thread(Task(url, param, callback)).start()
    }

    interface Callback {
        fun onSuccess(r: String)

        fun onFailure(e: IOException)
    }

    private class Task(
        private val url: String,
        private val param: String,
        private val callback: Callback?
    ) : Runnable {
        override fun run() {
            var ret: String
            // For URLs containing this host, the host is looked up through HttpDNS. The first
            // occurrence in the URL is swapped for the IP, and the host name is passed separately.
            // With no IP, it falls back to the same call that other URLs use.
            if (url.contains("android.api.example")) {
                val ipByHost = HttpDNS.getInstance().getIpByHost("android.api.example")
                if (ipByHost != null) {
                    ret = Socks.postReq2(
                        url.replaceFirst("android.api.example", ipByHost),
                        "android.api.example",
                        param
                    )
                } else {
                    ret = Socks.load2(url, param)
                }
            } else {
                ret = Socks.load2(url, param)
            }
            // 回调
            if (callback != null) {
                // An empty result is reported as a timeout, whatever the real cause was.
                if (TextUtils.isEmpty(ret)) {
                    val msg = mHandler.obtainMessage()
                    msg.what = LOAD_FAILURE
                    msg.obj = SocketTimeoutException()
                    mHandler.sendMessage(msg)
                } else {
                    val msg = mHandler.obtainMessage()
                    msg.what = LOAD_SUCCESS
                    msg.obj = ret
                    mHandler.sendMessage(msg)
                }
            }
        }

        /**
         * Bound to the main looper, so callbacks run on the UI thread even though run executes on
         * the worker thread.
         */
        private val mHandler: Handler =
            object : Handler(Looper.getMainLooper()) {
                override fun handleMessage(msg: Message) {
                    when (msg.what) {
                        LOAD_FAILURE -> if (callback != null) {
                            callback.onFailure(msg.obj as IOException)
                        }
                        LOAD_SUCCESS -> if (callback != null) {
                            callback.onSuccess(msg.obj as String)
                        }
                    }
                }
            }

        companion object {
            private const val LOAD_SUCCESS = 1
            private const val LOAD_FAILURE = 0
        }
    }
}
