/*
 * Holds one saved status entry: its URI as a string, name, video flag, byte size and save
 * timestamp.
 */
package com.valvovex.app.data

data class SavedStatusRecord(
    val id: Long,
    val uri: String,
    val name: String,
    val isVideo: Boolean,
    val bytes: Long,
    val savedAt: Long
)
