/*
 * Holds one download's display values: identity, status, byte progress and optional stage.
 */
package com.valvovex.app.ui

data class ActiveDownloadRow(
    val id: Long,
    val name: String,
    val status: Int,
    val downloaded: Long,
    val total: Long,
    val stage: String? = null,
)
