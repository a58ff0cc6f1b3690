/*
 * Declares the backend's HTTP endpoints as Retrofit suspend calls returning Response, so callers
 * check status codes themselves. Login sends no token, and the others send bearerToken verbatim as
 * the Authorization header.
 */
package com.example.streamatgr.network

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Streaming

interface ApiService {

    @POST("api/auth/login")
    suspend fun login(@Body body: LoginRequest): Response<LoginResponse>

    @POST("api/devices/register")
    suspend fun registerDevice(
        @Header("Authorization") bearerToken: String,
        @Body body: RegisterDeviceRequest
    ): Response<RegisterDeviceResponse>

    @POST("api/devices/{deviceId}/heartbeat")
    suspend fun heartbeat(
        @Header("Authorization") bearerToken: String,
        @Path("deviceId") deviceId: String
    ): Response<Unit>

    @GET("api/app/version")
    suspend fun getAppVersion(
        @Header("Authorization") bearerToken: String
    ): Response<AppVersionResponse>

    /**
     * Streaming leaves the APK body unbuffered, so the caller must read and close it.
     */
    @Streaming
    @GET("api/app/download")
    suspend fun downloadApk(
        @Header("Authorization") bearerToken: String
    ): Response<ResponseBody>
}
