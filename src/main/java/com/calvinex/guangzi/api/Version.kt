/*
 * Carries a version's code, name and download URL, serializable by kotlinx and by Java.
 */
package com.calvinex.guangzi.api

import kotlinx.serialization.Serializable

@Serializable
data class Version(
    var version_code: Int,
    var version_name: String,
    var download_url: String
)  : java.io.Serializable
