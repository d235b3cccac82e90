/*
 * Bundles all the screen state a save needs into one invocable object that a button can take as
 * its click handler. On invoke, it forwards all twelve constructor values in the same order to
 * saveBookingSettings. It passes the state holders themselves rather than their current values, so
 * the callee reads whatever the user last entered and gets access to the error, saved-message and
 * saving holders.
 */
package com.nordetro.stodcloud.ui.calendar

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.nordetro.stodcloud.network.StodApi
import kotlinx.coroutines.CoroutineScope

class SaveAction(
    private val scope: CoroutineScope,
    private val slugState: MutableState<String>,
    private val errorState: MutableState<String?>,
    private val savedMessageState: MutableState<String?>,
    private val savingState: MutableState<Boolean>,
    private val api: StodApi,
    private val dayWindows: SnapshotStateList<DayWindow>,
    private val overrides: SnapshotStateList<OverrideEntry>,
    private val durationState: MutableState<Int>,
    private val bufferState: MutableState<Int>,
    private val minNoticeState: MutableState<Int>,
    private val maxAdvanceState: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        saveBookingSettings(
            scope,
            slugState,
            errorState,
            savedMessageState,
            savingState,
            api,
            dayWindows,
            overrides,
            durationState,
            bufferState,
            minNoticeState,
            maxAdvanceState,
        )
    }
}
