package com.valvovex.app.ui

/** Default content type for an item: none */
private object DefaultItemKey : Function1<Any?, Nothing?> {
    /**
     * Gives no content type for the item
     * @param it current item of the list
     */
    override fun invoke(it: Any?): Nothing? = null
}
