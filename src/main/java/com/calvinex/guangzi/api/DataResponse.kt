/*
 * Wraps a reply's code and msg with an optional typed data payload, which defaults to null.
 */
package com.calvinex.guangzi.api

import kotlinx.serialization.Serializable

@Serializable
data class DataResponse<T : java.io.Serializable>(
    override var code: Int,
    override var msg: String,
    var data: T? = null
) : IResponse
