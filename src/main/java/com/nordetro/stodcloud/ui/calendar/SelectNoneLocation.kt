/*
 * Sets the location type to "none", the value the None button checks for.
 */
package com.nordetro.stodcloud.ui.calendar

import androidx.compose.runtime.MutableState

internal class SelectNoneLocation(private val locationType: MutableState<String>) : () -> Unit {
    override fun invoke() {
        locationType.value = "none"
    }
}
