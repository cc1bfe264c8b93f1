package com.valletra.app.data.network

import kotlinx.serialization.Serializable
import retrofit2.http.GET

/** The latest collection digest that the server has made. */
@Serializable
data class Digest(val id: String, val title: String, val summary: String)

interface AppApi {
    @GET("api/digest/latest")
    suspend fun latestDigest(): Digest
}
