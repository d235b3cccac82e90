/*
 * Toggles one directory user's id in the shared selected list: an id already present is removed,
 * an absent one is appended, so repeated taps alternate.
 */
package com.nordetro.stodcloud.ui.chat

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.nordetro.stodcloud.network.ChatDirectoryUser

internal class ChatScreenToggleMemberAction(
    private val selected: SnapshotStateList<Int>,
    private val user: ChatDirectoryUser,
) : () -> Unit {
    override fun invoke() {
        if (selected.contains(user.id)) selected.remove(user.id) else selected.add(user.id)
    }
}
