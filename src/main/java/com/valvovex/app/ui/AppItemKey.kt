package com.valvovex.app.ui

class AppItemKey(key: (Any?) -> Any?, items: List<*>) : (Any?) -> Any? {
  private val key = key
  private val items = items
  /**
   * Position 0 yields key(items[0]); non-numeric or out-of-range positions throw.
   */
  override operator fun invoke(position: Any?) = { index: Int -> key(items[index]) }((position as Number).toInt())
}
