package ch.miralin.fleet.core

import kotlinx.serialization.Serializable
import retrofit2.http.GET

/** Reads the published version document, under the same base URL as the backend. */
object UpdateCheck {

    @Serializable
    data class AppVersion(
        val versionCode: Int = 0,
        val versionName: String = "",
        val url: String = "",
        val notes: String? = null,
    )

    private interface VersionApi {
        @GET("app-version.json")
        suspend fun latest(): AppVersion
    }

    /** The latest published version, or null on any failure. */
    suspend fun latest(): AppVersion? =
        runCatching { ApiClient.retrofit.create(VersionApi::class.java).latest() }.getOrNull()
}
