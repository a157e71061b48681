package com.brivonor.music.ui.components

import androidx.compose.runtime.MutableState

// Selects a grid image as the candidate and closes the grid sheet
fun pickImageAction(
    imgUrl: String,
    candidateImageUrl: MutableState<String?>,
    showGridSheet: MutableState<Boolean>
): () -> Unit = {
                                        candidateImageUrl.value = imgUrl
                                        showGridSheet.value = false
                                    }
