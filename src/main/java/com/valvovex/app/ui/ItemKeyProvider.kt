/*
 * Turns an item-based key lambda into an index-based one via items[index].
 */
package com.valvovex.app.ui

private class ItemKeyProvider(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
