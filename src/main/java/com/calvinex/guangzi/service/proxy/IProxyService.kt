/*
 * Proxy control contract: lifecycle, connecting to a Profile, and reporting state.
 */
package com.calvinex.guangzi.service.proxy

interface IProxyService {
    fun start()
    fun stop()
    fun connect(profile: Profile?)
    fun disconnect()
    fun getProxyState():String
}
