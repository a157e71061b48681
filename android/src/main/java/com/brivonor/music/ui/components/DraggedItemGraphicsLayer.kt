/*
 * Lifts the dragged row: it follows the finger by the clamped offset, scales up by five percent,
 * casts a shadow and stops clipping. Other rows keep the layer defaults.
 */
package com.brivonor.music.ui.components

import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.dp

internal class DraggedItemGraphicsLayer(
    private val isBeingDragged: Boolean,
    private val clampedTranslationY: Float
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        if (isBeingDragged) {
            graphicsLayer.translationY = clampedTranslationY
            graphicsLayer.scaleX = 1.05f
            graphicsLayer.scaleY = 1.05f
            graphicsLayer.shadowElevation = with(graphicsLayer) { 24.dp.toPx() }
            graphicsLayer.clip = false
        }
    }
}
