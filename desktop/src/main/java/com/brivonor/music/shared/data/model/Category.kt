/*
 * Holds a category's id, name and image URL, plus a Compose Color value.
 */
package com.brivonor.music.shared.data.model

import androidx.compose.ui.graphics.Color

data class Category(
    val id: String,
    val name: String,
    val color: Color,
    val imageUrl: String
)
