/*
 * Carries a status plus a nullable username, credential, ttl and list of urls.
 */
package com.nordetro.stodcloud.network

data class ChatTurnCredentialsResponse(
    val status: String,
    val username: String?,
    val credential: String?,
    val ttl: Int?,
    val urls: List<String>?
)
