package com.nordetro.stodcloud.chat

/** Which call-lifecycle overlay, if any, the UI should show. */
enum class CallPhase { IDLE, OUTGOING_RINGING, INCOMING_RINGING, ACTIVE }
