/*
 * Builds a WebView with createEditorWebView from the given Context and stores it in webViewRef
 * before returning it.
 */
package com.nordetro.stodcloud.ui.documents

import android.content.Context
import android.webkit.WebView
import androidx.compose.runtime.MutableState

internal class EditorWebViewFactory(
    private val webViewRef: MutableState<WebView?>,
) : (Context) -> WebView {
    override fun invoke(ctx: Context): WebView = createEditorWebView(ctx).also { webViewRef.value = it }
}
