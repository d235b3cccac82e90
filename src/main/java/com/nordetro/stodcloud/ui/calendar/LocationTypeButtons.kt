/*
 * Draws a three-way segmented choice of none, in person or online over one location-type string.
 * Each button shows as selected when the string equals its value, and a click sets that value
 * through its Select*Location callback. A value outside the three strings leaves no button
 * selected.
 */
package com.nordetro.stodcloud.ui.calendar

import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class LocationTypeButtons(private val locationType: MutableState<String>) {
    @Composable
    operator fun invoke(scope: SingleChoiceSegmentedButtonRowScope) {
        // remember has no key, so each callback is built once with the first locationType passed
        // in. itemShape takes the button's index among three, which gives the outer buttons their
        // rounded ends, so adding a button means changing every count.
        scope.SegmentedButton(
            selected = locationType.value == "none",
            onClick = remember { SelectNoneLocation(locationType) },
            shape = SegmentedButtonDefaults.itemShape(0, 3),
            label = { Text("None") }
        )
        scope.SegmentedButton(
            selected = locationType.value == "physical",
            onClick = remember { SelectPhysicalLocation(locationType) },
            shape = SegmentedButtonDefaults.itemShape(1, 3),
            label = { Text("In person") }
        )
        scope.SegmentedButton(
            selected = locationType.value == "virtual",
            onClick = remember { SelectVirtualLocation(locationType) },
            shape = SegmentedButtonDefaults.itemShape(2, 3),
            label = { Text("Online") }
        )
    }
}
