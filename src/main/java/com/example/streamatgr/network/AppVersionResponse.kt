/*
 * Gson fills the server's app version by matching JSON key names.
 */
package com.example.streamatgr.network

data class AppVersionResponse(
    val versionCode: Int,
    val versionName: String
)
