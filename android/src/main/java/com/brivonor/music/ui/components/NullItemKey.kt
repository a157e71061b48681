/*
 * A key function that ignores its argument and always returns null.
 */
package com.brivonor.music.ui.components

val nullItemKey: (Any?) -> Any? = {
null
}
