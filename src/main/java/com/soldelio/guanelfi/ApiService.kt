package com.soldelio.guanelfi

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface ApiService {
    @POST("login.php")
    fun loginUser(@Body request: LoginRequest): Call<LoginResponse>

    @POST("save_progress.php")
    fun saveProgress(@Body request: SaveProgressRequest): Call<SaveProgressResponse>

    @POST("load_progress.php")
    fun loadProgress(@Body request: LoadProgressRequest):Call<LoadProgressResponse>

    @POST("register.php")
    fun registerUser(@Body request: RegisterRequest): Call<RegisterResponse>

    @GET("versiones/versionInfo.json")
    fun getVersionInfo(): Call<VersionInfo>

}
