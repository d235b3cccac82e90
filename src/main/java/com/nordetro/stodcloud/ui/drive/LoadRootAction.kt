package com.nordetro.stodcloud.ui.drive

private class LoadRootAction(
    private val vm: DriveViewModel
) : () -> Unit {
    override fun invoke() {
        // Loads with a null id rather than a folder or breadcrumb id.
        vm.load(null)
    }
}
