/*
 * On startup, initializes Core with ProxyActivity's class, then asks HttpDNS for one host's IP.
 */
package com.calvinex.guangzi

import android.app.Application

import com.calvinex.guangzi.android.activity.ProxyActivity
import com.calvinex.guangzi.common.httpdns.HttpDNS
import com.calvinex.guangzi.service.Core

class App : Application() {

    override fun onCreate() {
        super.onCreate()

        Core.init(this, ProxyActivity::class)

        // The lookup runs on its own thread, so onCreate need not wait for it.
        Thread {
            HttpDNS.getInstance().getIpByHost("android.api.example")
        }.start()
    }

}
