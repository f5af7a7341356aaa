/*
 * Builds query strings for the login, node, timer and release endpoints, passes each through
 * Aes.xor and hex encoding, and posts it with Http.start. The reply goes to one of two adapters.
 * Handler runs the body through Aes.decrypt before JSON decoding. PlainHandler decodes the body as
 * it arrives. Both adapters check complete() first, then call at most one of failure or success.
 * Empty bodies, parse errors and IOExceptions all become failure with an empty message.
 */
package com.calvinex.guangzi.api

import android.text.TextUtils
import com.calvinex.guangzi.common.Aes
import com.calvinex.guangzi.common.Http
import java.io.IOException
import java.io.Serializable
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json

object Api {
    private const val BASE_URL = "http://android.api.example/api"
    private const val URL = "$BASE_URL/v1"
    private const val VERSION = ""

    /**
     * complete() is checked before any work on a reply. Returning true suppresses both success and
     * failure, so a caller can ignore a reply it no longer wants.
     */
    interface Callback<T : Serializable> {
        fun complete(): Boolean
        fun success(result: T)
        fun failure(error: String)
    }

    /**
     * Adapts Http.Callback for encrypted replies: the body is decrypted, then decoded as JSON into
     * T.
     */
    class Handler<T : Serializable>(
        private val callBack: Callback<T>?,
        private val deserializer: DeserializationStrategy<T>,
    ) : Http.Callback {
        override fun onSuccess(r: String) {
            callBack?.run {
                if (complete()) {
                    return;
                }
                val result = Aes.decrypt(r)
                // A null or empty decrypted result is reported as failure before any JSON parsing.
                if (TextUtils.isEmpty(result)) {
                    failure("")
                    return
                }
                val response: T
                try {
                    // A new Json instance is built for each reply, and ignoreUnknownKeys lets
                    // extra server fields pass without error.
                    val json = Json {
                        encodeDefaults = true
                        ignoreUnknownKeys = true
                    }
                    // result is non-null here because TextUtils.isEmpty returns true for null.
                    response = json.decodeFromString(deserializer, result!!)
                } catch (e: Exception) {
                    failure("")
                    return
                }
                success(response)
            }
        }

        override fun onFailure(e: IOException) {
            callBack?.run {
                if (complete()) {
                    return;
                }
                // The IOException is not passed on, so callers cannot tell a transport error from
                // a bad reply.
                failure("")
            }
        }
    }

    /**
     * Same flow as Handler but without decryption, for endpoints whose reply is plain JSON.
     */
    class PlainHandler<T : Serializable>(
        private val callBack: Callback<T>?,
        private val deserializer: DeserializationStrategy<T>,
    ) : Http.Callback {
        override fun onSuccess(r: String) {
            callBack?.run {
                if (complete()) {
                    return;
                }
                if (TextUtils.isEmpty(r)) {
                    failure("")
                    return
                }
                val response: T
                try {
                    val json = Json {
                        encodeDefaults = true
                        ignoreUnknownKeys = true
                    }
                    response = json.decodeFromString(deserializer, r)
                } catch (e: Exception) {
                    failure("")
                    return
                }
                success(response)
            }
        }

        override fun onFailure(e: IOException) {
            callBack?.run {
                if (complete()) {
                    return;
                }
                failure("")
            }
        }
    }

    fun login(usr: String?, pwd: String?, callback: Callback<DataResponse<User>>?) {
        val params = "user_name=" + usr + "&password=" + pwd
        // Parameters are AES-encrypted and sent hex-encoded
        Http.start("$URL/usr", Aes.bytes2HexStr(Aes.xor(params).toByteArray()),
            Handler(callback, DataResponse.serializer(User.serializer())))
    }

    fun assignNode(id: String?, token: String?, reqNodeId: Int?, callback: Callback<DataResponse<Host>>?) {
        var params = "user_id=" + id + "&api_token=" + token
        // A null or 0 reqNodeId leaves the field out, while 5 appends "&req_node_id=5".
        if (reqNodeId != null && reqNodeId != 0) {
            params += "&req_node_id=" + reqNodeId
        }
        Http.start("$URL/usr/node", Aes.bytes2HexStr(Aes.xor(params).toByteArray()),
            Handler(callback, DataResponse.serializer(Host.serializer())))
    }

    fun timer(id: String?, token: String?, info: String, callback: Callback<DataResponse<Time>>?) {
        val params = "user_id=" + id + "&api_token=" + token + "&info=" + info
        Http.start("$URL/usr/time", Aes.bytes2HexStr(Aes.xor(params).toByteArray()),
            Handler(callback, DataResponse.serializer(Time.serializer())))
    }


    fun freeIp(id: String?, token: String?, callback: Callback<Response>?) {
        val params = "user_id=" + id + "&api_token=" + token
        // Decodes into a bare Response, which has no data payload.
        val url = "$URL/usr/del"
        Http.start(url, Aes.bytes2HexStr(Aes.xor(params).toByteArray()),
            Handler(callback, Response.serializer()))
    }


    fun checkVersion(callback: Callback<DataResponse<Version>>?) {
        val url = "http://api.service.example/api/android/v1/DescribeLatestVersion"
        // This request sends an empty body and reads a plain reply, so it skips both Aes steps.
        Http.start(url, "", PlainHandler(callback, DataResponse.serializer(Version.serializer())))
    }
}
