/*
 * Each invocation passes "insertUnorderedList" to exec together with the webViewRef holder, so the
 * latest stored WebView is used.
 */
package com.nordetro.stodcloud.ui.documents

import android.webkit.WebView
import androidx.compose.runtime.MutableState

internal class ExecUnorderedListAction(
    private val webViewRef: MutableState<WebView?>,
) : () -> Unit {
    override fun invoke() {
        exec(
            webViewRef = webViewRef,
            command = "insertUnorderedList",
        )
    }
}
