/*
 * Wipes locally stored notes, then calendar data, as a suspending no-argument function.
 */
package com.nordetro.stodcloud

internal class ClearAllDataEffect(
        private val app: StodCloudApplication,
) : suspend () -> Unit {
    override suspend fun invoke() {
        app.notesRepository.clearAll()
        app.calendarRepository.clearAll()
    }
}
