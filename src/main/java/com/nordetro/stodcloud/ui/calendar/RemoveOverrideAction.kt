/*
 * Removes the override at the captured index; if the list has shrunk below that index, the call
 * throws IndexOutOfBoundsException.
 */
package com.nordetro.stodcloud.ui.calendar

import androidx.compose.runtime.snapshots.SnapshotStateList

// Overrides handlers
class RemoveOverrideAction(private val overrides: SnapshotStateList<OverrideEntry>, private val idx: Int) : () -> Unit {
    override fun invoke() {
        overrides.removeAt(idx)
    }
}
