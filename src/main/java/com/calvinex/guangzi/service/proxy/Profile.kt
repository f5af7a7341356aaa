/*
 * Serializable proxy endpoint and credentials, carried in Intent extras by Core.startService.
 */
package com.calvinex.guangzi.service.proxy

import java.io.Serializable

class Profile(var name: String, var ip: String, var port:String ,var username: String, var password: String) : Serializable {
}
