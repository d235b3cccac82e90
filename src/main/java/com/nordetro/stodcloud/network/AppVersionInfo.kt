/*
 * Holds an app release's integer version code, version name, APK URL and optional notes.
 */
package com.nordetro.stodcloud.network

data class AppVersionInfo(
    val version_code: Int,
    val version_name: String,
    val apk_url: String,
    val notes: String? = null
)
