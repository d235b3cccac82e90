/*
 * Hosts a rich-text document editor: a WebView shows a contentEditable page, toolbar buttons send
 * execCommand scripts into it, and the screen fetches the document through StodApi and writes it
 * back with autosave. The screen holds Compose state (the WebView reference, title, last-saved
 * title and content, status text) and passes it by reference into the top-level helpers, which
 * read and update it directly. Loading runs first. Only when it succeeds does contentLoaded turn
 * true, which starts the two-second autosave loop and lets saveIfDirty proceed. Saving reads the
 * live HTML out of the page, decodes it from its JSON form and compares it with the last-saved
 * copy.
 */
package com.nordetro.stodcloud.ui.documents

import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FormatBold
import androidx.compose.material.icons.filled.FormatItalic
import androidx.compose.material.icons.filled.FormatListBulleted
import androidx.compose.material.icons.filled.FormatListNumbered
import androidx.compose.material.icons.filled.FormatQuote
import androidx.compose.material.icons.filled.FormatUnderlined
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.nordetro.stodcloud.network.DocumentGetResponse
import com.nordetro.stodcloud.network.StodApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONTokener
import kotlin.coroutines.resume

/**
 * Bridges WebView's callback-style evaluateJavascript into a suspend call: the coroutine resumes
 * with the script's result, which WebView delivers JSON-encoded, and a null result becomes the
 * text null.
 */
private suspend fun android.webkit.WebView.evalJs(script: String): String =
    suspendCancellableCoroutine { cont -> evaluateJavascript(script) { result -> cont.resume(result ?: "null") } }

/**
 * Turns the JSON-encoded result of evalJs back into plain text, so a raw value "<b>Hi</b>" with
 * its quotes becomes <b>Hi</b>. A non-string result such as null parses to something other than a
 * String and yields an empty string, as does unparsable input.
 */
private fun decodeJsString(raw: String): String {
    return try {
        val any = JSONTokener(raw).nextValue()
        (any as? String) ?: ""
    } catch (e: Exception) {
        ""
    }
}

/**
 * Inserts initialContent as given inside the editable div with id editor; saveIfDirty queries that
 * id for innerHTML, and trimIndent strips the shared leading indentation.
 */
private fun buildEditorHtml(initialContent: String): String {
    return """
        <!DOCTYPE html>
        <html>
        <head>
        <meta name="viewport" content="width=device-width, initial-scale=1">
        <style>
            body { font-family: sans-serif; padding: 12px; margin: 0; font-size: 16px; line-height: 1.5; }
            #editor { min-height: 70vh; outline: none; }
            #editor blockquote { border-left: 3px solid #ccc; margin-left: 0; padding-left: 12px; color: #666; }
        </style>
        </head>
        <body>
        <div id="editor" contenteditable="true">$initialContent</div>
        </body>
        </html>
    """.trimIndent()
}

internal fun createEditorWebView(context: Context): WebView {
    val view = WebView(context)
    // JavaScript must be on, or evalJs, exec and formatBlock would have nothing to run in.
    view.settings.javaScriptEnabled = true
    // With a WebViewClient set, page navigation stays inside this view instead of opening an
    // outside browser.
    view.webViewClient = WebViewClient()
    // Starts with an empty editor shell; a null base URL makes the page load as about:blank.
    view.loadDataWithBaseURL(null, buildEditorHtml(""), "text/html", "UTF-8", null)
    return view
}

/**
 * Saves title and editor content when either differs from what was last saved; does nothing until
 * the document has loaded.
 */
internal suspend fun saveIfDirty(
    webViewRef: MutableState<WebView?>,
    api: StodApi,
    documentId: Int,
    contentLoaded: MutableState<Boolean>,
    title: MutableState<String>,
    lastSavedTitle: MutableState<String>,
    lastSavedContent: MutableState<String>,
    status: MutableState<String>,
) {
    // The guards run in order: with no view or no loaded document there is nothing to compare
    // against, so the call returns without touching status.
    val view = webViewRef.value ?: return
    if (!contentLoaded.value) return
    val html = decodeJsString(view.evalJs("document.getElementById('editor').innerHTML"))
    // If nothing has changed since the last successful save (same title and same HTML), no request
    // is sent and the status text stays as it is.
    if (title.value == lastSavedTitle.value && html == lastSavedContent.value) return
    status.value = "Saving…"
    try {
        api.documentSave(mapOf("id" to documentId, "title" to title.value, "content" to html))
        // The last-saved copies are updated only after the request succeeds, so after a failure
        // the same changes still look dirty and the next autosave tick retries them.
        lastSavedTitle.value = title.value
        lastSavedContent.value = html
        status.value = "All changes saved"
    } catch (e: Exception) {
        status.value = "Save failed"
    }
}

/**
 * Fire-and-forget: the null callback discards the result, and a missing view makes the call a
 * no-op. command is placed inside the script's quotes as given.
 */
internal fun exec(webViewRef: MutableState<WebView?>, command: String) {
    webViewRef.value?.evaluateJavascript("document.execCommand('$command', false, null);", null)
}

/**
 * Works like exec but passes tag as the formatBlock value, so with tag h1 the block around the
 * cursor becomes an h1 heading.
 */
internal fun formatBlock(webViewRef: MutableState<WebView?>, tag: String) {
    webViewRef.value?.evaluateJavascript("document.execCommand('formatBlock', false, '$tag');", null)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DocumentEditorScreen(
    modifier: Modifier = Modifier,
    api: StodApi,
    documentId: Int,
    onBack: () -> Unit,
) {
    // State lives in remembered MutableStates, so the helpers above can read and write it and
    // recomposition shows the changes.
    val webViewRef = remember { mutableStateOf<android.webkit.WebView?>(null) }
    val loading = remember { mutableStateOf(true) }
    val title = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val status = remember { mutableStateOf("") }
    val contentLoaded = remember { mutableStateOf(false) }
    val lastSavedTitle = remember { mutableStateOf("") }
    val lastSavedContent = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Keyed on documentId, so a different id re-runs the fetch. loading is cleared on every path:
    // success, server error or exception.
    LaunchedEffect(documentId) {
        loading.value = true
        try {
            val response: DocumentGetResponse = api.documentGet(documentId)
            if (response.status == "ok") {
                title.value = response.title ?: "Untitled Document"
                lastSavedTitle.value = title.value
                // The server's content becomes the baseline for dirty checks, so an unedited
                // document is not saved straight away.
                lastSavedContent.value = response.content ?: ""
                val html = buildEditorHtml(response.content ?: "")
                // If no WebView exists yet, this call is skipped; the AndroidView factory below
                // then builds the page from lastSavedContent instead.
                webViewRef.value?.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
                // Set last, after the baseline is in place; flipping it restarts the autosave
                // effect and unlocks saveIfDirty.
                contentLoaded.value = true
            } else {
                // A non-ok status leaves contentLoaded false, so autosave never starts for this
                // document.
                error.value = response.message ?: "Could not load document."
            }
        } catch (e: Exception) {
            error.value = "Could not load document: ${e.message}"
        }
        loading.value = false
    }

    // Autosave every two seconds once the document is loaded
    LaunchedEffect(contentLoaded.value) {
        // The effect first runs with false and exits; it runs again once contentLoaded changes to
        // true.
        if (!contentLoaded.value) return@LaunchedEffect
        // The loop has no exit of its own; it stops when the effect is cancelled, either because
        // the screen leaves composition or because contentLoaded changes.
        while (true) {
            delay(2000)
            saveIfDirty(webViewRef, api, documentId, contentLoaded, title, lastSavedTitle, lastSavedContent, status)
        }
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { TitleFieldContent(title)() },
                navigationIcon = {
                    BackButtonContent(scope, onBack, webViewRef, api, documentId, contentLoaded, title, lastSavedTitle, lastSavedContent, status)()
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The toolbar and editor are composed only after loading ends.
            if (loading.value) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else {
                // An error is shown above the toolbar, but the toolbar and editor still appear
                // below it.
                error.value?.let {
                    Text(it, modifier = Modifier.padding(12.dp), color = MaterialTheme.colorScheme.error)
                }
                // Horizontal scrolling keeps all buttons reachable on narrow screens.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 4.dp),
                ) {
                    IconButton(onClick = ExecBoldAction(webViewRef)) { Icon(Icons.Filled.FormatBold, contentDescription = "Bold") }
                    IconButton(onClick = ExecItalicAction(webViewRef)) { Icon(Icons.Filled.FormatItalic, contentDescription = "Italic") }
                    IconButton(onClick = ExecUnderlineAction(webViewRef)) { Icon(Icons.Filled.FormatUnderlined, contentDescription = "Underline") }
                    IconButton(onClick = ExecUnorderedListAction(webViewRef)) { Icon(Icons.Filled.FormatListBulleted, contentDescription = "Bulleted list") }
                    IconButton(onClick = ExecOrderedListAction(webViewRef)) { Icon(Icons.Filled.FormatListNumbered, contentDescription = "Numbered list") }
                    IconButton(onClick = FormatH1Action(webViewRef)) { Text("H1") }
                    IconButton(onClick = FormatH2Action(webViewRef)) { Text("H2") }
                    IconButton(onClick = FormatParagraphAction(webViewRef)) { Text("P") }
                    IconButton(onClick = FormatBlockquoteAction(webViewRef)) { Icon(Icons.Filled.FormatQuote, contentDescription = "Quote") }
                    // Undo goes straight through exec, relying on the page's own execCommand undo
                    // history.
                    IconButton(onClick = { exec(webViewRef, "undo") }) { Icon(Icons.Filled.Undo, contentDescription = "Undo") }
                }
                // Shows the text saveIfDirty writes (Saving…, All changes saved or Save failed);
                // it stays empty until the first save attempt.
                Text(
                    status.value,
                    modifier = Modifier.padding(horizontal = 12.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                HorizontalDivider()
                AndroidView(
                    modifier = Modifier.fillMaxSize(),
                    factory = { context ->
                        EditorWebViewFactory(webViewRef)(context).apply {
                            // The editor is only created after loading ends, so it has to show the loaded content itself
                            if (contentLoaded.value) {
                                loadDataWithBaseURL(null, buildEditorHtml(lastSavedContent.value), "text/html", "UTF-8", null)
                            }
                        }
                    },
                )
            }
        }
    }
}
