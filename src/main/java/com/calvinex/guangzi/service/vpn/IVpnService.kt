/*
 * Declares access to a ParcelFileDescriptor, updates to the foreground notification text, and
 * protection of a socket by its number.
 */
package com.calvinex.guangzi.service.vpn

import android.os.ParcelFileDescriptor

interface IVpnService {
    fun getParcelFileDescriptor(): ParcelFileDescriptor?
    fun updateForegroundNotification(msg: String?)
    fun protectSocket(socket: Int): Boolean
}
