package com.valvovex.app.ui

/** A [key] given to an item at [index] */
private class ItemKeyAt(
    private val key: (item: Any) -> Any,
    private val items: List<ActiveDownloadRow>,
) : Function1<Int, Any> {
    /**
     * Reads items on each call, so the key follows the current row at index.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
