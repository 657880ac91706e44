/*
 * Shuts down the given image loader when the owning composition effect is disposed.
 */
package com.valvovex.app.ui

import androidx.compose.runtime.DisposableEffectResult
import coil.ImageLoader

class ImageLoaderDisposer(private val loader: ImageLoader) : DisposableEffectResult {
    override fun dispose() {
        loader.shutdown()
    }
}
