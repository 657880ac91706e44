/*
 * Maps a list position to the key computed for that item.
 */
package com.valvovex.app.ui

class AppItemKey(private val key: (Any?) -> Any?, private val items: List<*>) : (Any?) -> Any? {
  override operator fun invoke(position: Any?) = key(items[(position as Number).toInt()])
}
