package com.valvovex.app.ui

class HomeItemKey(key: (Any?) -> Any?, items: List<*>) : (Any?) -> Any? {
  private val key = key
  private val items = items
  /**
   * Position 2 yields key(items[2]); non-numeric or out-of-range positions throw.
   */
  override operator fun invoke(position: Any?) = { index: Int -> key(items[index]) }((position as Number).toInt())
}
