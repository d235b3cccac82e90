/*
 * Click action that loads the root by passing a null id.
 */
package com.nordetro.stodcloud.ui.drive

internal class LoadRootAction(
    private val vm: DriveViewModel
) : () -> Unit {
    override fun invoke() {
        vm.load(null)
    }
}
