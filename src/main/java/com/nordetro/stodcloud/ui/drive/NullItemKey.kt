package com.nordetro.stodcloud.ui.drive

// Default content type for lazy list items: none.
object NullItemKey : (Any?) -> Nothing? {
    /**
     * Ignores its input, so every item gets the same null type.
     */
    override fun invoke(input: Any?): Nothing? = null
}
