package com.nordetro.stodcloud.ui.photos

// Default key selector for grid items: no key for any item.
internal object NullItemKey : (Any?) -> Nothing? {
    /**
     * A null key lets the lazy grid key items by position.
     */
    override fun invoke(it: Any?): Nothing? = null
}
