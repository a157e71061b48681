/*
 * Draws a clickable 110 dp tall tile filled with the category's colour, with the category name in
 * bold white at the top-left and, when the category has an image URL, a small tilted, cropped
 * picture at the bottom-right.
 */
package com.brivonor.music.shared.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.brivonor.music.shared.data.model.Category
import com.brivonor.music.shared.ui.theme.spotifyWhite

@Composable
fun CategoryCard(
    category: Category,
    onClick: () -> Unit = {}
) {
    // The clip comes before clickable, so the colour fill and the press feedback both follow the 8
    // dp rounded corners.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(110.dp)
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick),
        color = category.color
    ) {
        Box(modifier = Modifier.fillMaxSize().padding(12.dp), contentAlignment = Alignment.TopStart) {
            Text(text = category.name, modifier = Modifier.align(Alignment.TopStart), color = spotifyWhite, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            // A blank or whitespace-only URL draws no picture at all. This image is declared after
            // the text, so it is drawn on top wherever the two overlap.
            if (category.imageUrl.isNotBlank()) AsyncImage(model = category.imageUrl, contentDescription = category.name, modifier = Modifier.size(68.dp).clip(RoundedCornerShape(6.dp)).rotate(15f).align(Alignment.BottomEnd), contentScale = ContentScale.Crop)
        }
    }
}
