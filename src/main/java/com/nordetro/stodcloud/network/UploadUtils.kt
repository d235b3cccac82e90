/*
 * Turns a content URI into a multipart form part. The filename comes from queryDisplayName and the
 * MIME type from the content resolver. The bytes are streamed only when OkHttp writes the request.
 */
package com.nordetro.stodcloud.network

import android.content.Context
import android.net.Uri
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

fun queryDisplayName(context: Context, uri: Uri): String {
    // Returned when the name column holds null, or when there is no name column, no row and no
    // path segment.
    var result = "file"
    context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
        val nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
        if (nameIndex >= 0 && cursor.moveToFirst()) {
            result = cursor.getString(nameIndex) ?: result
            // A display name from the provider wins over the URI's path segment
            return result
        }
    }
    return uri.lastPathSegment ?: result
}

fun uriToMultipart(context: Context, uri: Uri, partName: String = "file"): MultipartBody.Part {
    val name = queryDisplayName(context, uri)
    val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"

    val body = object : RequestBody() {

        override fun contentType(): MediaType? {
            return mime.toMediaTypeOrNull()
        }

        // A return of -1 tells OkHttp the length is unknown, for example when the descriptor
        // cannot be opened.
        override fun contentLength(): Long {
            return try {
                context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { afd ->
                    afd.length
                } ?: -1L
            } catch (_: Exception) {
                -1L
            }
        }

        // Opens a fresh stream on each call, so the body can be written more than once.
        override fun writeTo(sink: BufferedSink) {
            context.contentResolver.openInputStream(uri)?.use { input ->
                sink.writeAll(input.source())
            }
        }
    }

    return MultipartBody.Part.createFormData(partName, name, body)
}
