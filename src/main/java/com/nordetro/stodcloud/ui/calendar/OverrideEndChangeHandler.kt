/*
 * A time-picker callback that puts a copy of the captured entry, with only its end replaced, back
 * into the override list at the captured index.
 */
package com.nordetro.stodcloud.ui.calendar

import androidx.compose.runtime.snapshots.SnapshotStateList
import java.time.LocalTime

internal class OverrideEndChangeHandler(
    private val overrides: SnapshotStateList<OverrideEntry>,
    private val idx: Int,
    private val entry: OverrideEntry
) : (LocalTime) -> Unit {
    override fun invoke(newEnd: LocalTime) {
        // Replacing the element with a copy, instead of setting entry.end, makes the snapshot list
        // register the change.
        overrides[idx] = entry.copy(end = newEnd)
    }
}
