package com.nordetro.stodcloud.ui.photos

// Default content type for grid items: none for any item.
internal object NullContentType : (Any?) -> Nothing? {
    /**
     * Every item gets the same null content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
