/*
 * Data class pairing a category's id and name with a Compose Color and image URL.
 */
package com.brivonor.music.data.model

import androidx.compose.ui.graphics.Color

data class Category(
    val id: String,
    val name: String,
    val color: Color,
    val imageUrl: String
)
