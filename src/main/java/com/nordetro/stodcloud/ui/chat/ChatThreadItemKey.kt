/*
 * Turns a per-item key function into an index lookup; an out-of-range index throws.
 */
package com.nordetro.stodcloud.ui.chat

class ChatThreadItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
