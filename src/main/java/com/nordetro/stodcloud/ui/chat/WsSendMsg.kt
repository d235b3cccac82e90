package com.nordetro.stodcloud.ui.chat

/**
 * Private to this file; channel_id and body must both be supplied.
 */
private data class WsSendMsg(val type: String, val channel_id: Int, val body: String)
