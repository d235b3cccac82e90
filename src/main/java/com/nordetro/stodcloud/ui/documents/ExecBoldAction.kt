/*
 * No-argument callback that passes the webViewRef holder itself and "bold" to exec, so the WebView
 * is read when invoked.
 */
package com.nordetro.stodcloud.ui.documents

import android.webkit.WebView
import androidx.compose.runtime.MutableState

internal class ExecBoldAction(
    private val webViewRef: MutableState<WebView?>,
) : () -> Unit {
    override fun invoke() {
        exec(
            webViewRef = webViewRef,
            command = "bold",
        )
    }
}
