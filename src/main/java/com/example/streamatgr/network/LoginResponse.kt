/*
 * Gson fills the login reply's token and role by JSON key.
 */
package com.example.streamatgr.network

data class LoginResponse(
    val token: String,
    val role: String
)
