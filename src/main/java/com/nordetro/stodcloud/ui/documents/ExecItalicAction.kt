/*
 * Callback handing exec the command "italic" with the webViewRef holder, whose WebView is looked
 * up at call time.
 */
package com.nordetro.stodcloud.ui.documents

import android.webkit.WebView
import androidx.compose.runtime.MutableState

internal class ExecItalicAction(
    private val webViewRef: MutableState<WebView?>,
) : () -> Unit {
    override fun invoke() {
        exec(
            webViewRef = webViewRef,
            command = "italic",
        )
    }
}
