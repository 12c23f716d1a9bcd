package ch.miralin.fleet.core

import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * The backend's Retrofit client. The base URL is the setting `fleet.baseUrl` (a system
 * property), else the production portal; it must end with "/" so FleetApi's paths resolve under it.
 */
object ApiClient {

    private val baseUrl = System.getProperty("fleet.baseUrl") ?: "https://portal.example/"

    // Absent keys take the DTOs' defaults, and keys the DTOs do not know are skipped.
    private val json = Json { ignoreUnknownKeys = true }

    val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(OkHttpClient.Builder().addInterceptor(AuthInterceptor()).build())
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()

    val api: FleetApi = retrofit.create(FleetApi::class.java)
}
