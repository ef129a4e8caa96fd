/*
 * Holds base64-encoded data and, when invoked, hands it to decodeEditMediaPreview, yielding an
 * ImageBitmap or null.
 */
package com.sysano.loader.ui.screens

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope

internal class EditMediaPreviewDecoder(private val dataBase64: String) {
    suspend operator fun invoke(scope: CoroutineScope): ImageBitmap? = decodeEditMediaPreview(dataBase64)
}
