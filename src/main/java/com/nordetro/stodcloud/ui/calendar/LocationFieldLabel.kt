/*
 * Labels the location field by the chosen location type: "Meeting link" only for "virtual",
 * otherwise "Address".
 */
package com.nordetro.stodcloud.ui.calendar

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class LocationFieldLabel(private val locationType: MutableState<String>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading the state here makes the label follow each change of type.
        Text(if (locationType.value == "virtual") "Meeting link" else "Address")
    }
}
