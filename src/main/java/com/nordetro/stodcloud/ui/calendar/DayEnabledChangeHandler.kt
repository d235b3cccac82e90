/*
 * Sets the enabled flag of one day window in the shared list, replacing the element rather than
 * mutating it.
 */
package com.nordetro.stodcloud.ui.calendar

import androidx.compose.runtime.snapshots.SnapshotStateList

class DayEnabledChangeHandler(
    private val dayWindows: SnapshotStateList<DayWindow>,
    private val idx: Int,
    private val window: DayWindow,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        // The copy is built from the window captured at construction, not from the list's current
        // element.
        dayWindows[idx] = window.copy(enabled = it)
    }
}
