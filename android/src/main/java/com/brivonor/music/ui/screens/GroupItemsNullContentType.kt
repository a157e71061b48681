/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.brivonor.music.ui.screens

private object GroupItemsNullContentType : (Any?) -> Void? {
    override fun invoke(it: Any?): Void? = null
}
