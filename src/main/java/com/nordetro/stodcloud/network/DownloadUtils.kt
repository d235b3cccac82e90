/*
 * Writes a response body into a downloads folder in the app cache and shares it with other apps
 * through a content Uri. saveToCacheAndGetUri produces that Uri, which openWithChooser then offers
 * to a viewer app.
 */
package com.nordetro.stodcloud.network

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.core.content.FileProvider

import java.io.File
import java.io.IOException

import okhttp3.ResponseBody

fun saveToCacheAndGetUri(
    context: Context,
    body: ResponseBody,
    fileName: String
): Uri {
    val dir = File(context.cacheDir, "downloads").apply { mkdirs() }
    val out = File(dir, fileName)
    val basePath = dir.canonicalPath + File.separator
    // Canonical paths resolve ".." segments, so a name like "../x" that leads out of downloads
    // throws here before any bytes are written.
    if (!out.canonicalPath.startsWith(basePath)) {
        throw IOException("Invalid file name: $fileName")
    }
    out.outputStream().use { os ->
        body.byteStream().use { it.copyTo(os) }
    }
    // The authority must match a FileProvider configured under this name, or getUriForFile throws.
    val authority = context.packageName + ".fileprovider"
    return FileProvider.getUriForFile(context, authority, out)
}

fun openWithChooser(context: Context, uri: Uri, mimeType: String?) {
    val view = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, mimeType ?: "*/*")
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    val chooser = Intent.createChooser(view, "Open with").apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivity(chooser)
}
