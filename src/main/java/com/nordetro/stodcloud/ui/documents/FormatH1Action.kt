/*
 * No-argument callback that calls formatBlock with the tag "h1" and the webViewRef holder rather
 * than its value.
 */
package com.nordetro.stodcloud.ui.documents

import android.webkit.WebView
import androidx.compose.runtime.MutableState

internal class FormatH1Action(
    private val webViewRef: MutableState<WebView?>,
) : () -> Unit {
    override fun invoke() {
        formatBlock(
            webViewRef = webViewRef,
            tag = "h1",
        )
    }
}
