/*
 * Replaces the date of one override entry in the shared list, copying every other field from the
 * captured entry.
 */
package com.nordetro.stodcloud.ui.calendar

import androidx.compose.runtime.snapshots.SnapshotStateList
import java.time.LocalDate

class OverrideDateChangeHandler(
    private val overrides: SnapshotStateList<OverrideEntry>,
    private val idx: Int,
    private val entry: OverrideEntry,
) : (LocalDate) -> Unit {
    override fun invoke(it: LocalDate) {
        // Assigning to the index, rather than mutating the entry, is what lets observers of the
        // snapshot list recompose.
        overrides[idx] = entry.copy(date = it)
    }
}
