package com.example.streamatgr.network

/**
 * Gson binds these by JSON key name, so each property must keep the server's field name.
 */
data class RegisterDeviceResponse(
    val deviceId: String,
    val streamUrl: String,
    val contentType: String = "video"
)
