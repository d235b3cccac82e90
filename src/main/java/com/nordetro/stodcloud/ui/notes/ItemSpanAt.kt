package com.nordetro.stodcloud.ui.notes

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.nordetro.stodcloud.data.local.NoteEntity

/**
 * Maps a grid index to the span of the note at that index.
 */
internal class ItemSpanAt(
    private val span: (LazyGridItemSpanScope, NoteEntity) -> GridItemSpan,
    private val items: List<NoteEntity>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Looks up the note first, then passes the grid scope along so span can read line widths; the
     * index must lie within items.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
