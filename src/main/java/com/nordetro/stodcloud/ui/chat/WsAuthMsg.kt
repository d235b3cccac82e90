package com.nordetro.stodcloud.ui.chat

/**
 * Private to this file; both type and ticket must be supplied.
 */
private data class WsAuthMsg(val type: String, val ticket: String)
