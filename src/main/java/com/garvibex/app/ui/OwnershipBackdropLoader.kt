/*
 * Loads the custom ownership backdrop as an ImageBitmap, and does so only when the selected
 * backdrop id is "custom".
 */
package com.garvibex.app.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

internal class OwnershipBackdropLoader(
    private val ownershipBackdropId: String,
    private val runtime: AppRuntime,
    private val ownershipCustomImage: androidx.compose.runtime.MutableState<ImageBitmap?>,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        val bitmap = (
            if (ownershipBackdropId == "custom") {
                runtime.customBackdrop(CustomBackdropKind.OWNERSHIP)
            } else {
                null
            }
            )?.asImageBitmap()
        // The state is written on every call, so a non-custom id, or a null from customBackdrop,
        // clears any image loaded earlier.
        ownershipCustomImage.value = bitmap
    }
}
