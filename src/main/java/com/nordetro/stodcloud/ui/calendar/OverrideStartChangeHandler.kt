/*
 * A time-picker callback for an override's start: each call writes a copy of the captured entry
 * with the new start into the snapshot list, which recomposes its readers.
 */
package com.nordetro.stodcloud.ui.calendar

import androidx.compose.runtime.snapshots.SnapshotStateList
import java.time.LocalTime

class OverrideStartChangeHandler(
    private val overrides: SnapshotStateList<OverrideEntry>,
    private val idx: Int,
    private val entry: OverrideEntry,
) : (LocalTime) -> Unit {
    /**
     * The entry is replaced at idx from the captured copy, and idx must still point at it.
     */
    override fun invoke(it: LocalTime) {
        overrides[idx] = entry.copy(start = it)
    }
}
