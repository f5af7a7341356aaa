/*
 * Declares how the current user's info and its host info are read, set and cleared.
 */
package com.calvinex.guangzi.service.user

import com.calvinex.guangzi.aidl.HostInfo
import com.calvinex.guangzi.aidl.UserInfo

interface IUserService {
    fun getUserInfo(): UserInfo?
    fun setUserInfo(userInfo: UserInfo?)
    fun removeUserInfo()
    fun setHostInfo(hostInfo: HostInfo?)
    fun removeHostInfo()
}
