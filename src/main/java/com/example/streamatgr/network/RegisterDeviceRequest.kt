/*
 * Gson serializes this registration body using property names as keys.
 */
package com.example.streamatgr.network

data class RegisterDeviceRequest(
    val deviceId: String,
    val deviceName: String,
    val androidVersion: String,
    val androidSdk: Int
)
