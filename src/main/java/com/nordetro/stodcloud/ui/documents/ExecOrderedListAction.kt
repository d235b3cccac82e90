/*
 * Each invocation passes "insertOrderedList" and the webViewRef holder to exec, which receives the
 * holder rather than a captured WebView.
 */
package com.nordetro.stodcloud.ui.documents

import android.webkit.WebView
import androidx.compose.runtime.MutableState

internal class ExecOrderedListAction(
    private val webViewRef: MutableState<WebView?>,
) : () -> Unit {
    override fun invoke() {
        exec(
            webViewRef = webViewRef,
            command = "insertOrderedList",
        )
    }
}
