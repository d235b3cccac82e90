package com.nordetro.stodcloud.ui.chat

/**
 * Both ids are non-null and must be supplied.
 */
internal data class WsMarkReadMsg(val type: String, val channel_id: Int, val message_id: Int)
