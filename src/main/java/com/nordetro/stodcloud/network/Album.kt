package com.nordetro.stodcloud.network

// ------ Albums ------

data class Album(
    val id: Int,
    val name: String,
    val photo_count: Int,
    val cover_id: Int?,
    val created_at: String
)
