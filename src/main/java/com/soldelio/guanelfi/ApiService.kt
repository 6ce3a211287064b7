/*
 * Declares the Retrofit endpoints for login, registration, saving and loading level progress, and
 * reading version info. Each call suspends and returns the raw Response, so callers must check
 * status and body themselves. All calls are POSTs with bodies except the version GET.
 */
package com.soldelio.guanelfi

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {
    @POST("login.php")
    suspend fun loginUser(@Body request: LoginRequest): Response<LoginResponse>

    @POST("save_progress.php")
    suspend fun saveProgress(@Body request: SaveProgressRequest): Response<SaveProgressResponse>

    @POST("load_progress.php")
    suspend fun loadProgress(@Body request: LoadProgressRequest):Response<LoadProgressResponse>

    @POST("register.php")
    suspend fun registerUser(@Body request: RegisterRequest): Response<RegisterResponse>

    /**
     * The t query value goes into the request URL, so the URL changes with each timestamp passed.
     */
    @GET("versiones/versionInfo.json")
    suspend fun getVersionInfo(@Query("t") timestamp: Long): Response<VersionInfo>

}
