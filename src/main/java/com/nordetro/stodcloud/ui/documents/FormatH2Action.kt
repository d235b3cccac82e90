/*
 * Each invocation passes the tag "h2" and the webViewRef holder to formatBlock, which reads the
 * WebView at call time.
 */
package com.nordetro.stodcloud.ui.documents

import android.webkit.WebView
import androidx.compose.runtime.MutableState

internal class FormatH2Action(
    private val webViewRef: MutableState<WebView?>,
) : () -> Unit {
    override fun invoke() {
        formatBlock(
            webViewRef = webViewRef,
            tag = "h2",
        )
    }
}
