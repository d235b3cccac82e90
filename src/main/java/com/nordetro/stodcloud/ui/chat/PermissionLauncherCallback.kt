package com.nordetro.stodcloud.ui.chat

/**
 * Permission results are ignored, so granting or denying has no effect here.
 */
internal object PermissionLauncherCallback : (Map<String, Boolean>) -> Unit {
    override fun invoke(results: Map<String, Boolean>) {
        // The permission results are ignored here.
    }
}
