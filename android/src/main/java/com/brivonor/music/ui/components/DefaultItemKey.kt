/*
 * Key function that ignores its item and always returns null.
 */
package com.brivonor.music.ui.components

private object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
