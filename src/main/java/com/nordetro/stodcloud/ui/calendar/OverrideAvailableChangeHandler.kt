/*
 * Maps an "available" switch onto an override entry, storing it in the shared list at a fixed
 * index.
 */
package com.nordetro.stodcloud.ui.calendar

import androidx.compose.runtime.snapshots.SnapshotStateList

class OverrideAvailableChangeHandler(
    private val overrides: SnapshotStateList<OverrideEntry>,
    private val idx: Int,
    private val entry: OverrideEntry,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        // The flag is inverted: true stores isBlocked = false, and false stores isBlocked = true.
        overrides[idx] = entry.copy(isBlocked = !it)
    }
}
