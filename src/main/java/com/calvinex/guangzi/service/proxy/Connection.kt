/*
 * Lifecycle contract for packet handlers on the tun interface: start, then stop.
 */
package com.calvinex.guangzi.service.proxy

interface Connection {
    fun start()
    fun stop()
}
