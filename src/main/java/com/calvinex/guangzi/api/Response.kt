/*
 * Minimal concrete reply carrying only code and msg, decodable through kotlinx.serialization.
 */
package com.calvinex.guangzi.api

import kotlinx.serialization.Serializable

@Serializable
data class Response(
    override var code: Int,
    override var msg: String
) : IResponse
