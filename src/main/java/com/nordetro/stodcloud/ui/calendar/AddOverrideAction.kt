/*
 * Appends a default override entry to the shared snapshot list on each call, so composables
 * reading that list recompose.
 */
package com.nordetro.stodcloud.ui.calendar

import androidx.compose.runtime.snapshots.SnapshotStateList
import java.time.LocalDate
import java.time.LocalTime

class AddOverrideAction(private val overrides: SnapshotStateList<OverrideEntry>) : () -> Unit {
    override fun invoke() {
        // The date is tomorrow by the device clock, and the times span 09:00 to 17:00.
        val date = LocalDate.now().plusDays(1)
        overrides.add(OverrideEntry(date, true, LocalTime.of(9, 0), LocalTime.of(17, 0)))
    }
}
