package com.valvovex.app.ui

/** Content type for recent save items; always null. */
object NullContentType : (Any?) -> Nothing? {
  /**
   * Every item gets null, so all recent saves count as one content type.
   */
  override operator fun invoke(item: Any?): Nothing? = null
}
