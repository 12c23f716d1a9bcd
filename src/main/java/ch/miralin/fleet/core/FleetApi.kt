/*
 * Retrofit endpoints of the fleet-admin backend, all suspend functions returning deserialized
 * DTOs.
 */
package ch.miralin.fleet.core

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface FleetApi {

    @GET("api/fleet-admin/me")
    suspend fun me(): MeDto

    @GET("api/fleet-admin/overview")
    suspend fun overview(): OverviewDto

    /**
     * The status filter is always required, and the limit defaults to 50.
     */
    @GET("api/fleet-admin/orders")
    suspend fun orders(
        @Query("status") status: String,
        @Query("limit") limit: Int = 50,
    ): OrdersResponse

    @POST("api/fleet-admin/fcm-register")
    suspend fun fcmRegister(@Body body: FcmRegisterRequest): SimpleOk

    @POST("api/fleet-admin/web-token")
    suspend fun webToken(): WebTokenDto
}
