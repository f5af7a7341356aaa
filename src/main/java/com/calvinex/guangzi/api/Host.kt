package com.calvinex.guangzi.api

import kotlinx.serialization.Serializable

/**
 * Property names, snake_case included, are the serialized keys, so renaming one changes the
 * expected format.
 */
@Serializable
data class Host(
    var ip: String,
    var location: String,
    var socks5_port: Int,
    var token: String,
    var v6: Boolean,
    var node_id: Int,
) : java.io.Serializable
