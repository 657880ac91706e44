package com.valvovex.app.ui

/** A [contentType] given to an item at [index] */
private class ItemContentTypeAt(
    private val contentType: (item: Any) -> Any?,
    private val items: List<ActiveDownloadRow>,
) : Function1<Int, Any?> {
    /**
     * Reads items on each call, so the type follows the row at index.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
