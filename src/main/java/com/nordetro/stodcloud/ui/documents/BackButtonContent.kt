/*
 * Renders a back-arrow icon button for the document editor. A tap launches a coroutine in the
 * supplied scope that first hands the WebView holder, API client, document id and the title,
 * content and status holders to saveIfDirty, then calls onBack.
 */
package com.nordetro.stodcloud.ui.documents

import android.webkit.WebView
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.nordetro.stodcloud.network.StodApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each MutableState parameter is the caller's own holder, not a copy, so any value saveIfDirty
 * reads or writes through it is the screen's live state.
 */
internal class BackButtonContent(
    private val scope: CoroutineScope,
    private val onBack: () -> Unit,
    private val webViewRef: MutableState<WebView?>,
    private val api: StodApi,
    private val documentId: Int,
    private val contentLoaded: MutableState<Boolean>,
    private val title: MutableState<String>,
    private val lastSavedTitle: MutableState<String>,
    private val lastSavedContent: MutableState<String>,
    private val status: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = {
            scope.launch {
                saveIfDirty(
                    webViewRef = webViewRef,
                    api = api,
                    documentId = documentId,
                    contentLoaded = contentLoaded,
                    title = title,
                    lastSavedTitle = lastSavedTitle,
                    lastSavedContent = lastSavedContent,
                    status = status
                )
                // Both calls run in one coroutine, so this runs only after saveIfDirty returns; if
                // saveIfDirty throws, onBack is skipped.
                onBack()
            }
        }) {
            Icon(
                imageVector = Icons.Filled.ArrowBack,
                contentDescription = "Back",
            )
        }
    }
}
