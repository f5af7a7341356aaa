/*
 * Owns the tun descriptor and the active Connection, and swaps each one atomically so the replaced
 * one is closed or stopped. connect runs disconnect, start, then startConnection. start gets the
 * descriptor from vpnInterface and registers a socket-protect hook with Socks. startConnection
 * picks BlockConnection for a null profile and SocksConnection otherwise. Each accepted state
 * change is posted to EventBus as a ProxyStateEvent carrying the State name.
 */
package com.calvinex.guangzi.service.proxy

import android.content.Context
import android.os.ParcelFileDescriptor
import com.calvinex.guangzi.aidl.ServiceBinder
import com.calvinex.guangzi.common.Setting
import com.calvinex.guangzi.event.ProxyStateEvent
import com.calvinex.guangzi.service.Core
import com.calvinex.guangzi.service.vpn.IVpnService
import java.io.IOException
import java.util.concurrent.atomic.AtomicReference
import org.greenrobot.eventbus.EventBus
import socks.Socks
import socks.VpnService

class ProxyService(
    private val context: Context,
    private val binder: ServiceBinder,
    private val vpnInterface: IVpnService
) : IProxyService {
    private var state = State.Stopped
    private var mTunInterface: AtomicReference<ParcelFileDescriptor> = AtomicReference()
    private var mConnection :AtomicReference<Connection> = AtomicReference()



    /**
     * Posts only when the state changes, unless a message is given. For example, Stopped with a
     * failure message still posts while Stopped without one is dropped; the message itself never
     * goes into the event.
     */
    private fun changeState(s:State, msg:String?=null){
        if(state == s && msg==null){
            return
        }
        state = s
        EventBus.getDefault().post(ProxyStateEvent(s.name))
    }

    private fun startConnection(tunInterface: ParcelFileDescriptor, profile: Profile?) {
        //启动连接
        var connection: Connection;
        if(profile == null){
            // 空链接
            connection = BlockConnection(tunInterface)
            connection.start()
            setConnection(connection)
            changeState(State.Connected)
            vpnInterface.updateForegroundNotification("\u5df2\u8fde\u63a5 [ - ] ")
        }

        else{
            connection = SocksConnection(tunInterface, profile)
            // Minutes without traffic before switching host, read from Setting; a value of 0
            // leaves the callback unset.
            val autoSwitchTime = Setting.getInt(context, "NotNetworkSwitchNode", 1, 120)
            if (autoSwitchTime != 0) {
                connection.setNetworkErrorCallback(
                    autoSwitchTime, object : SocksConnection.NoNetwork {
                        override fun onNetworkErr() {
                            // The host switch goes back through Core as a new Intent to the
                            // service rather than calling connect directly.
                            Core.switchHost()
                        }
                    })
            }

            connection.start()
            setConnection(connection)
            changeState(State.Connected)
            vpnInterface.updateForegroundNotification("\u5df2\u8fde\u63a5 [" + profile.name + "] ")
        }


    }

    private fun setTunInterface(tun: ParcelFileDescriptor?) {
        if (tun != null) {
            // Socks receives a hook that hands each Long handle, narrowed to Int, to
            // vpnInterface.protectSocket.
            Socks.setVpnService(object : VpnService {
                override fun protect(l: Long): Boolean {
                    return vpnInterface.protectSocket(l.toInt())
                }
            })
        } else {
            Socks.setVpnService(null)
        }
        // getAndSet returns the previous descriptor only to this caller, so each old descriptor is
        // closed once even when calls race.
        val oldTun = mTunInterface.getAndSet(tun)
        if (oldTun != null) {
            try {
                oldTun.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }

    private fun setConnection(connection: Connection?) {
        // The old connection is stopped after the swap, so the new one is already visible by then.
        val oldConn = mConnection.getAndSet(connection)
        if (oldConn != null) {
            oldConn.stop()
        }
    }

    override fun start(){
        vpnInterface.updateForegroundNotification("启动中\u2026")
        changeState(State.Starting)

        val fd = vpnInterface.getParcelFileDescriptor()
        if (fd == null) {
            setTunInterface(null)
            vpnInterface.updateForegroundNotification("未启动")
            changeState(State.Stopped, "服务启动失败，请授予系统权限或重启手机再试")
            return
        }
        setTunInterface(fd)
        vpnInterface.updateForegroundNotification("已启动")
        changeState(State.Started)
    }

    override fun connect(profile:Profile?){
        // Order matters: disconnect stops the old connection before start replaces and closes the
        // descriptor it was using.
        disconnect()
        start()
        val fd = mTunInterface.get()
        // Null when start could not get a descriptor; the state then stays Stopped and no
        // connection starts.
        if (fd != null) {
            startConnection(fd, profile)
        }
    }
    override fun disconnect(){
        setConnection(null)
    }
    override fun stop(){
        disconnect()
        // Clears the Socks protect hook and closes the descriptor.
        setTunInterface(null)
        changeState(State.Stopped)
    }
    override fun getProxyState(): String {
        return state.name
    }
}
