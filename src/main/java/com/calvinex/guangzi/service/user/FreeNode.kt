/*
 * Calls Api.freeIp for the user on a new thread; after a failure or a non-200 code it waits one
 * second and starts over on another thread, and count holds how many retries have run, so exec
 * stops after 60 of them.
 */
package com.calvinex.guangzi.service.user

import com.calvinex.guangzi.api.Api
import com.calvinex.guangzi.api.Response

class FreeNode(private val userId: String?, private val apiToken: String?) {
    private var count = 0

    fun exec() {
        // Nothing is sent unless both credentials are present.
        if (userId == null || apiToken == null) return
        if (count == 60) return
        Thread(object : Runnable {
            override fun run() {
                if (count > 0) Thread.sleep(1000)
                Api.freeIp(userId, apiToken, object : Api.Callback<Response> {
                    override fun failure(error: String) {
                        count++
                        exec()
                    }

                    override fun complete(): Boolean {
                        return false
                    }

                    override fun success(result: Response) {
                        if (result.code != 200) {
                            count++
                            exec()
                        }
                    }


                })
            }
        }).start()
    }

}
