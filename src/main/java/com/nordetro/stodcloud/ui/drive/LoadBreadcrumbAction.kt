/*
 * Click action that asks the view model to load the tapped breadcrumb's id.
 */
package com.nordetro.stodcloud.ui.drive

import com.nordetro.stodcloud.network.Breadcrumb

internal class LoadBreadcrumbAction(
    private val vm: DriveViewModel,
    private val breadcrumb: Breadcrumb
) : () -> Unit {
    override fun invoke() {
        vm.load(breadcrumb.id)
    }
}
