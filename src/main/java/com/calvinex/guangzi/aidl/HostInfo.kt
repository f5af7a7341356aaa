/*
 * Holds one node's description as text fields plus an integer id, and moves it between processes
 * as a Parcelable; it is also marked for kotlinx serialization. The Parcel constructor reads the
 * fields back in the same order writeToParcel writes them. CREATOR is the entry Android uses to
 * rebuild instances and arrays from a Parcel.
 */
package com.calvinex.guangzi.aidl

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

@Serializable
class HostInfo() : Parcelable {
    var name: String? = null
    var maskIp: String? = null
    var nodeIp: String? = null
    var nodePort: String? = null
    var nodeVersion: String? = null
    var nodeSecret: String? = null
    var time: String? = null
    var nodeId = 0

    /**
     * Reads must match writeToParcel field for field: seven strings, then the int. Reordering or
     * adding a field on only one side shifts every later value into the wrong property.
     */
    constructor(parcel: Parcel) : this() {
        name=parcel.readString()
        maskIp=parcel.readString()
        nodeIp=parcel.readString()
        nodePort=parcel.readString()
        nodeVersion=parcel.readString()
        nodeSecret=parcel.readString()
        time=parcel.readString()
        nodeId=parcel.readInt()
    }



    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(maskIp)
        parcel.writeString(nodeIp)
        parcel.writeString(nodePort)
        parcel.writeString(nodeVersion)
        parcel.writeString(nodeSecret)
        parcel.writeString(time)
        parcel.writeInt(nodeId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<HostInfo> {
        override fun createFromParcel(parcel: Parcel): HostInfo {
            return HostInfo(parcel)
        }

        override fun newArray(size: Int): Array<HostInfo?> {
            return arrayOfNulls(size)
        }
    }
}
