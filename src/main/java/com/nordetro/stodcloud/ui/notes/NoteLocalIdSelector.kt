/*
 * A single shared function object that returns a note's localId, typed as Any for callers that
 * take an Any-returning selector.
 */
package com.nordetro.stodcloud.ui.notes

import com.nordetro.stodcloud.data.local.NoteEntity

@Suppress("FunctionName")
internal object NoteLocalIdSelector : (NoteEntity) -> Any {
    override fun invoke(note: NoteEntity): Any {
        return note.localId
    }

}
