/*
 * Provides a shared key function that maps every item, including null, to null.
 */
package com.valvovex.app.ui

internal object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
