/*
 * Callback handing formatBlock the tag "p" together with the webViewRef holder, so a later-created
 * WebView is still reached.
 */
package com.nordetro.stodcloud.ui.documents

import android.webkit.WebView
import androidx.compose.runtime.MutableState

internal class FormatParagraphAction(
    private val webViewRef: MutableState<WebView?>,
) : () -> Unit {
    override fun invoke() {
        formatBlock(
            webViewRef = webViewRef,
            tag = "p",
        )
    }
}
