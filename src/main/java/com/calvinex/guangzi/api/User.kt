package com.calvinex.guangzi.api

import kotlinx.serialization.Serializable

/**
 * No defaults, so decoding fails if any of these keys is missing.
 */
@Serializable
data class User(
    var user_id: Int,
    var user_name: String,
    var ip_used: Int,
    var ip_total: Int,
    var ip_exp_date: String,
    var api_token: String
):java.io.Serializable
