/*
 * Replaces the end time of one day window in the shared list with a modified copy.
 */
package com.nordetro.stodcloud.ui.calendar

import androidx.compose.runtime.snapshots.SnapshotStateList
import java.time.LocalTime

class DayEndChangeHandler(
    private val dayWindows: SnapshotStateList<DayWindow>,
    private val idx: Int,
    private val window: DayWindow,
) : (LocalTime) -> Unit {
    override fun invoke(it: LocalTime) {
        // All other fields come from the window captured at construction, so any value other than
        // end is reset to that earlier state.
        dayWindows[idx] = window.copy(end = it)
    }
}
