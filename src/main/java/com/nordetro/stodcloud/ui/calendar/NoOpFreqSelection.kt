package com.nordetro.stodcloud.ui.calendar

/**
 * A single shared instance, since it holds no state to capture.
 */
internal object NoOpFreqSelection : (String) -> Unit {
    override fun invoke(it: String) {
        // the selection is ignored
    }
}
