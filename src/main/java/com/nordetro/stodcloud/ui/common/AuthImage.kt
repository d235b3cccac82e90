/*
 * Wraps Coil's AsyncImage so every image is requested through the ImageLoader found in
 * LocalImageLoader rather than one chosen here. Content is cropped to fill its bounds unless the
 * caller sets another scale.
 */
package com.nordetro.stodcloud.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import coil.compose.LocalImageLoader

/**
 * An image from the server, fetched with the signed-in session's credentials: StodCloudApp
 * provides LocalImageLoader built from the session (ApiClient.imageLoader).
 */
@Composable
fun AuthImage(
    url: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
) {
    AsyncImage(
        model = url,
        contentDescription = contentDescription,
        imageLoader = LocalImageLoader.current,
        modifier = modifier,
        contentScale = contentScale,
    )
}
