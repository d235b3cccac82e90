/*
 * Singleton no-argument callback that does nothing when invoked.
 */
package com.nordetro.stodcloud.ui.chat

private object ChatScreenEmptyAction : () -> Unit {
    override fun invoke() {}
}
