/*
 * Sets the location type to "virtual", which also switches the field label.
 */
package com.nordetro.stodcloud.ui.calendar

import androidx.compose.runtime.MutableState

internal class SelectVirtualLocation(private val locationType: MutableState<String>) : () -> Unit {
    override fun invoke() {
        locationType.value = "virtual"
    }
}
