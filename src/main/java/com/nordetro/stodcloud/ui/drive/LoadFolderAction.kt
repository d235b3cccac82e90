/*
 * Click action that opens a folder by passing its id to the view model.
 */
package com.nordetro.stodcloud.ui.drive

import com.nordetro.stodcloud.network.DriveFolder

internal class LoadFolderAction(
    private val vm: DriveViewModel,
    private val folder: DriveFolder
) : () -> Unit {
    override fun invoke() {
        vm.load(folder.id)
    }
}
