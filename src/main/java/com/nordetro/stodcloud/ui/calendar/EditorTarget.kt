/*
 * Selects what the editor works on: a new event, a whole series by local id, or one occurrence.
 */
package com.nordetro.stodcloud.ui.calendar

import com.nordetro.stodcloud.data.local.CalendarOccurrenceEntity

sealed class EditorTarget {
    object New : EditorTarget()
    data class EditSeries(val localEventId: Long) : EditorTarget()
    data class EditThis(val occurrence: CalendarOccurrenceEntity) : EditorTarget()
}
