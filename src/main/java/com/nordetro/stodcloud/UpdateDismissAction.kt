/*
 * Callable that first runs the supplied update-click callback, then passes null to setUpdateInfo
 * for the update-info state.
 */
package com.nordetro.stodcloud

import androidx.compose.runtime.MutableState
import com.nordetro.stodcloud.network.AppVersionInfo

internal class UpdateDismissAction(
    private val onUpdateClick: () -> Unit,
    private val updateInfoState: MutableState<AppVersionInfo?>,
) : () -> Unit {
    override fun invoke() {
        onUpdateClick()
        setUpdateInfo(updateInfoState, null)
    }
}
