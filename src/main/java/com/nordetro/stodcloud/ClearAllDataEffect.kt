package com.nordetro.stodcloud

import kotlinx.coroutines.CoroutineScope

private class ClearAllDataEffect(
        private val app: StodCloudApplication,
) : suspend CoroutineScope.() -> Unit {
    /**
     * Notes are cleared before the calendar; if that call throws, the calendar is not cleared.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        app.notesRepository.clearAll()
        app.calendarRepository.clearAll()
    }
}
