/*
 * Closes the new-folder dialog by clearing its visibility flag; the typed name is left as it was.
 */
package com.nordetro.stodcloud.ui.drive

import androidx.compose.runtime.MutableState

internal class DismissNewFolderDialog(
    private val showNewFolderDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showNewFolderDialog.value = false
    }
}
