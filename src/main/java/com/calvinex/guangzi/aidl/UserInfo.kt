/*
 * Carries a user's account state as nullable strings plus an optional nested HostInfo, and passes
 * it between processes as a Parcelable. The Parcel constructor and writeToParcel must handle the
 * fields in the same sequence. The nested host is written with writeParcelable, which also records
 * a null value.
 */
package com.calvinex.guangzi.aidl

import android.os.Parcel
import android.os.Parcelable

class UserInfo() : Parcelable{
    var state: String? = null
    var userId: String? = null
    var userToken: String? = null
    var name: String? = null
    var authUsed: String? = null
    var authTotal: String? = null
    var authExpDate: String? = null
    var hostInfo: HostInfo? = null
    constructor(parcel: Parcel) : this() {
        state=parcel.readString()
        userId=parcel.readString()
        userToken=parcel.readString()
        name=parcel.readString()
        authUsed=parcel.readString()
        authTotal=parcel.readString()
        authExpDate=parcel.readString()
        // HostInfo's class loader lets the nested object's class be resolved during unparceling. A
        // hostInfo that was written as null is read back as null.
        hostInfo=parcel.readParcelable(HostInfo::class.java.classLoader)
    }


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(state)
        parcel.writeString(userId)
        parcel.writeString(userToken)
        parcel.writeString(name)
        parcel.writeString(authUsed)
        parcel.writeString(authTotal)
        parcel.writeString(authExpDate)
        parcel.writeParcelable(hostInfo, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UserInfo> {
        override fun createFromParcel(parcel: Parcel): UserInfo {
            return UserInfo(parcel)
        }

        override fun newArray(size: Int): Array<UserInfo?> {
            return arrayOfNulls(size)
        }
    }
}
