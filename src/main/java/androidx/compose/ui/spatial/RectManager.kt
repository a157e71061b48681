/*
 * Encodes a column-major 4x4 transform as two bits. Bit 1 is set when the upper 3x3 block is
 * identity. Bit 0 is set when the translation is zero and the last element is 1.
 */
package androidx.compose.ui.spatial

import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.unit.IntOffset

private fun IntOffset.isSet() = this != IntOffset.Max

/**
 * Arrays shorter than 16 give 0. Example: a pure translation of (5, 0, 0) gives 0b10, so
 * isIdentity and hasNonTranslationComponents are both false.
 */
private fun analyzeComponents(transform: Matrix): Int {
    val matrix = transform.values
    if (matrix.size < 16) return 0
    val isIdentity =
        matrix[0] == 1f &&
            matrix[1] == 0f &&
            matrix[2] == 0f && // column major
            matrix[4] == 0f && // column major
            matrix[5] == 1f &&
            matrix[6] == 0f && // column major
            matrix[8] == 0f && // column major
            matrix[9] == 0f && // column major
            matrix[10] == 1f
    val hasNoTranslationComponents =
        matrix[12] == 0f && // column major
            matrix[13] == 0f && // column major
            matrix[14] == 0f && // column major
            matrix[15] == 1f

    val id = (isIdentity.toInt() shl 1) or hasNoTranslationComponents.toInt()
    return id
}

private val Int.isIdentity: Boolean
    get() = this == 0b11

private val Int.hasNonTranslationComponents: Boolean
    get() = (this and 0b10) == 0

internal fun Boolean.toInt(): Int = if (this) 1 else 0
