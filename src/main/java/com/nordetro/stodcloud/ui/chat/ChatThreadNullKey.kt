/*
 * Key function that returns null for every item, whatever it is given.
 */
package com.nordetro.stodcloud.ui.chat

object ChatThreadNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
