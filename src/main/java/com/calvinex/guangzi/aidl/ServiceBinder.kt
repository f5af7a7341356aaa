/*
 * Implements the IGzService binder. State queries are forwarded to the Callback passed in at
 * construction, and client IGzServiceCallback listeners are kept in a RemoteCallbackList.
 * userInfoUpdate and callback each walk that list between beginBroadcast and finishBroadcast, and
 * close kills the list so that it drops its listeners.
 */
package com.calvinex.guangzi.aidl

import android.os.RemoteCallbackList
import android.os.RemoteException

class ServiceBinder(private val query: Callback) : IGzService.Stub() {
    interface Callback {
        fun getVpnState(): String
        fun getUserInfo(): UserInfo?
    }
    private val callbacks = RemoteCallbackList<IGzServiceCallback>()
    override fun getVpnState(): String {
        return query.getVpnState()
    }
    override fun getUserInfo(): UserInfo? {
        return query.getUserInfo()
    }
    override fun registerCallback(cb: IGzServiceCallback?) {
        synchronized(this) {
            if (cb != null) callbacks.register(cb)
        }
    }

    override fun unregisterCallback(cb: IGzServiceCallback?) {
        synchronized(this) {
            if (cb != null) callbacks.unregister(cb)
        }
    }
    fun userInfoUpdate(userInfo:UserInfo?){
        val n = callbacks.beginBroadcast()
        for (i in 0 until n) try {
            callbacks.getBroadcastItem(i)?.onUserInfoUpdate(userInfo)
        } catch (e: RemoteException) {
            e.printStackTrace()
            break
        }
        callbacks.finishBroadcast()
    }
    fun close(){
        callbacks.kill()
    }
    fun callback(block:(cb:IGzServiceCallback)->Unit){
        val n = callbacks.beginBroadcast()
        // A RemoteException from one listener ends the loop, so the listeners after it are skipped
        // for this broadcast; finishBroadcast still runs afterwards.
        for (i in 0 until n) try {
            block.invoke(callbacks.getBroadcastItem(i))
        } catch (e: RemoteException) {
            e.printStackTrace()
            break
        }
        callbacks.finishBroadcast()
    }

}
