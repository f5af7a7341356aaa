/*
 * Base for screens that talk to the bound service: it binds in onCreate through Core.bindService
 * and unbinds in onDestroy. On connect it keeps the binder, asks the subclass for a callback via
 * getCallback, registers that callback, then calls the onServiceConnected hook. The callback is
 * unregistered on disconnect and again in onDestroy.
 */
package com.calvinex.guangzi.android.activity

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException

import com.calvinex.guangzi.aidl.DefaultGzServiceCallback
import com.calvinex.guangzi.aidl.ServiceBinder
import com.calvinex.guangzi.service.Core

abstract class ServiceActivity : BaseActivity() {
  var serviceBinder: ServiceBinder? = null
  private var callback: DefaultGzServiceCallback? = null
  private val mConnection: ServiceConnection =
      object : ServiceConnection {
        override fun onServiceConnected(classname: ComponentName?, service: IBinder?) {
          // The cast throws unless the service hands back a ServiceBinder instance.
          serviceBinder = service as ServiceBinder
          serviceBinder?.let { callback = getCallback(it) }
          callback?.let { try {
            serviceBinder?.registerCallback(it)
          }catch (e: RemoteException){
            e.printStackTrace()
          } }
          onServiceConnected()
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
          callback?.let { try {
            serviceBinder?.unregisterCallback(it)
          }catch (e: RemoteException){
            e.printStackTrace()
          } }
        }
      }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    Core.bindService(this, mConnection)
  }

  /**
   * Returning null, the default, means no callback is registered.
   */
  open fun getCallback(binder: ServiceBinder): DefaultGzServiceCallback? {
    return null
  }

  /**
   * Runs after the callback is registered, so subclasses may use serviceBinder here.
   */
  open fun onServiceConnected() {}

  override fun onDestroy() {
    super.onDestroy()
    // unbindService does not call onServiceDisconnected, so the callback is unregistered here.
    callback?.let { serviceBinder?.unregisterCallback(it) }
    unbindService(mConnection)
  }
}
