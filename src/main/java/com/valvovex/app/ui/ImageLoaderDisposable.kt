/*
 * Effect result that shuts down the held Coil image loader when disposed.
 */
package com.valvovex.app.ui

import androidx.compose.runtime.DisposableEffectResult
import coil.ImageLoader

private class ImageLoaderDisposable(
    private val imageLoader: ImageLoader
) : DisposableEffectResult {
    override fun dispose() {
        imageLoader.shutdown()
    }
}
