/*
 * Hands out ApiService instances from one cached Retrofit, built with basic request logging and
 * 10s connect and 15s read timeouts. The Retrofit is rebuilt only when a different base URL is
 * asked for, and reset clears it so the next get builds afresh.
 */
package com.example.streamatgr.network

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    // Cached instance, rebuilt whenever a different base URL is requested.
    private var retrofit: Retrofit? = null

    fun get(baseUrl: String): ApiService {
        val normalized = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
        if (retrofit == null || retrofit!!.baseUrl().toString() != normalized) {
            retrofit = buildRetrofit(normalized)
        }
        return retrofit!!.create(ApiService::class.java)
    }

    fun reset() { retrofit = null }

    private fun buildRetrofit(baseUrl: String): Retrofit {
        val logging = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }
        val client = OkHttpClient.Builder()
            .addInterceptor(logging)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()

        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
}
