package com.nordetro.stodcloud.ui.chat

/**
 * Both type and ticket must be supplied.
 */
internal data class WsAuthMsg(val type: String, val ticket: String)
