/*
 * A function object that returns null for every input it gets.
 */
package com.brivonor.music.ui.components

internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
