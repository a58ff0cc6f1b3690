package com.example.streamatgr.network

/**
 * Gson serializes this with the property names as JSON keys, so renaming changes the request body.
 */
data class LoginRequest(
    val email: String,
    val password: String
)
