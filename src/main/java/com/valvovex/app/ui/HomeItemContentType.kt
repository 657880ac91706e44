package com.valvovex.app.ui

class HomeItemContentType(contentType: (Any?) -> Any?, items: List<*>) : (Any?) -> Any? {
  private val contentType = contentType
  private val items = items
  /**
   * Position 2 yields contentType(items[2]); non-numeric or out-of-range positions throw.
   */
  override operator fun invoke(position: Any?) = { index: Int -> contentType(items[index]) }((position as Number).toInt())
}
