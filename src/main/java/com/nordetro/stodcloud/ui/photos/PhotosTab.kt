/*
 * Two values, ALL and ALBUMS, naming the tabs for photos.
 */
package com.nordetro.stodcloud.ui.photos

enum class PhotosTab { ALL, ALBUMS }
