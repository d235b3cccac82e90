/*
 * Callable that resets the update-info state to null through setUpdateInfo whenever it is invoked.
 */
package com.nordetro.stodcloud

import androidx.compose.runtime.MutableState
import com.nordetro.stodcloud.network.AppVersionInfo

internal class UpdateClearAction(
    private val updateInfoState: MutableState<AppVersionInfo?>,
) : () -> Unit {
    override fun invoke() = setUpdateInfo(updateInfoState, null)
}
