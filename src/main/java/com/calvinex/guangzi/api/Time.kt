/*
 * Holds used and total ip counts plus an expiry string, serializable two ways.
 */
package com.calvinex.guangzi.api

import kotlinx.serialization.Serializable

@Serializable
data class Time(
    var ip_used: Int,
    var ip_total: Int,
    var ip_exp_date: String
):java.io.Serializable
