package com.soldelio.guanelfi

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /**
     * Must end in a slash, or Retrofit's baseUrl throws.
     */
    private const val BASE_URL = "https://game-server.example/game/api/"
    // The JVM property guanelfi.server.url points the client at another server (the stand-in in
    // stubs/ on this machine); without it the given URL is used.
    val instance: ApiService by lazy {
        // Built once on first use; later property changes are ignored.
        Retrofit.Builder()
            .baseUrl(System.getProperty("guanelfi.server.url") ?: BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
