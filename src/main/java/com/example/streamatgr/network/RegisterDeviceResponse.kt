package com.example.streamatgr.network

/**
 * Gson binds these by JSON key name, so each property must keep the server's field name. Every
 * property has a default, so Gson builds the object through its no-argument constructor and a
 * missing field keeps its default instead of becoming null.
 */
data class RegisterDeviceResponse(
    val deviceId: String = "",
    val streamUrl: String = "",
    val contentType: String = "video"
)
