/*
 * Common shape of API replies: a numeric status code plus a message, Java-serializable.
 */
package com.calvinex.guangzi.api

import java.io.Serializable

interface IResponse : Serializable {
    var code: Int
    var msg: String
}
