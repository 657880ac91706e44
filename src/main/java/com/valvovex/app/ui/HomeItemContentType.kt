/*
 * Maps a list position to the content type of the item there.
 */
package com.valvovex.app.ui

class HomeItemContentType(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Any?) -> Any? {
  override operator fun invoke(position: Any?) = contentType(items[(position as Number).toInt()])
}
