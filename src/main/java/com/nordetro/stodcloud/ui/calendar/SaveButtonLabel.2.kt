package com.nordetro.stodcloud.ui.calendar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Reading saving.value here recomposes the label whenever the save flag flips.
 */
internal class SaveButtonLabel(private val saving: MutableState<Boolean>) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(if (saving.value) "Saving…" else "Save")
    }
}
