package com.valvovex.app.ui

/** Content type for supported app items; always null. */
object NullAppContentType : (Any?) -> Nothing? {
  /**
   * Every item gets null, so all supported apps count as one content type.
   */
  override operator fun invoke(item: Any?): Nothing? = null
}
