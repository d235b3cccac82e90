/*
 * Holds a required status string with nullable message, id and name.
 */
package com.nordetro.stodcloud.network

data class MkdirResponse(
    val status: String,
    val message: String?,
    val id: Int?,
    val name: String?
)
