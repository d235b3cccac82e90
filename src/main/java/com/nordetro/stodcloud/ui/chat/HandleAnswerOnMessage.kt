package com.nordetro.stodcloud.ui.chat

import com.nordetro.stodcloud.chat.CallController

// Passes a received call answer SDP to the call controller.
internal suspend fun handleAnswerOnMessage(callController: CallController, answerSdp: String) {
    // The SDP string is forwarded unchanged and is not checked here.
    callController.handleAnswer(answerSdp)
}
