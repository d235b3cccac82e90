/*
 * A shared no-argument callback that does nothing when invoked.
 */
package com.nordetro.stodcloud

internal val StodCloudAppEmptyAction: () -> Unit = {}
