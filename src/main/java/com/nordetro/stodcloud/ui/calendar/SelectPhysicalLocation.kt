/*
 * Sets the location type to "physical", matching the In person button.
 */
package com.nordetro.stodcloud.ui.calendar

import androidx.compose.runtime.MutableState

internal class SelectPhysicalLocation(private val locationType: MutableState<String>) : () -> Unit {
    override fun invoke() {
        locationType.value = "physical"
    }
}
