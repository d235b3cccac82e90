package com.nordetro.stodcloud.ui.chat

/**
 * channel_id and body must both be supplied.
 */
internal data class WsSendMsg(val type: String, val channel_id: Int, val body: String)
