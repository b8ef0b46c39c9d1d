/*
 * Models an image load as one of three states; only success carries the ImageBitmap.
 */
package com.ralreza.app.ui.components

import androidx.compose.ui.graphics.ImageBitmap

internal sealed interface ImgState {
    data object Loading : ImgState
    data object Failed : ImgState
    data class Ok(val bitmap: ImageBitmap) : ImgState
}
