/*
 * Proxy lifecycle stages; ProxyService publishes their names as events.
 */
package com.calvinex.guangzi.service.proxy

enum class State {
    Stopped,
    Starting,
    Started,
    Connected,
}
