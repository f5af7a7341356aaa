/*
 * Carries a user's id, name, token and ip usage, and toUserInfo copies them into a UserInfo,
 * turning the numbers into strings.
 */
package com.calvinex.guangzi.api

import com.calvinex.guangzi.aidl.UserInfo
import kotlinx.serialization.Serializable

@Serializable
data class User(
    var user_id: Int,
    var user_name: String,
    var ip_used: Int,
    var ip_total: Int,
    var ip_exp_date: String,
    var api_token: String
):java.io.Serializable {
    fun toUserInfo(): UserInfo {
        val userInfo = UserInfo()
        userInfo.name = user_name
        userInfo.userId = user_id.toString()
        userInfo.userToken = api_token
        // State is fixed here, not taken from any field of the user.
        userInfo.state = "正常"
        userInfo.authUsed = ip_used.toString()
        userInfo.authTotal = ip_total.toString()
        userInfo.authExpDate = ip_exp_date
        return userInfo
    }
}
