package com.nordetro.stodcloud.ui.chat

/**
 * Private to this file; both ids are non-null and must be supplied.
 */
private data class WsMarkReadMsg(val type: String, val channel_id: Int, val message_id: Int)
