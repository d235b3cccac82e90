package com.nordetro.stodcloud.chat

/**
 * Everything the call screen/overlay needs to render in one snapshot. [otherName] and [callType]
 * describe the call; [micEnabled], [cameraEnabled] and [speakerphoneOn] are the in-call toggle state.
 */
data class CallUiState(
    val phase: CallPhase = CallPhase.IDLE,
    val otherName: String = "",
    val callType: String = "audio",
    val micEnabled: Boolean = true,
    val cameraEnabled: Boolean = true,
    val speakerphoneOn: Boolean = false,
)
