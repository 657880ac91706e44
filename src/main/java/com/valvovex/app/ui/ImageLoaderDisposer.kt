package com.valvovex.app.ui

import androidx.compose.runtime.DisposableEffectResult
import coil.ImageLoader

class ImageLoaderDisposer(imageLoader: ImageLoader) : DisposableEffectResult {
  private val imageLoader = imageLoader
  /**
   * Runs when the effect leaves composition and shuts the loader down for good.
   */
  override fun dispose() = { imageLoader.shutdown() }()
}
