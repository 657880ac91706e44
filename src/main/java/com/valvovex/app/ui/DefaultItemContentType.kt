/*
 * Content-type lambda that returns null for every item, whatever it is.
 */
package com.valvovex.app.ui

internal val DefaultItemContentType: (Any?) -> Any? = { null }
