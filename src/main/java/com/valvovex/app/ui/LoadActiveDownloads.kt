package com.valvovex.app.ui

import android.content.Context

/** Reads the active downloads; any failure gives an empty list. */
suspend fun loadActiveDownloads(context: Context): List<ActiveDownloadRow> =
    runCatching { readActiveDownloads(context) }.getOrDefault(emptyList())
