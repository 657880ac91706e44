/*
 * Plain record pairing a local download id and file name with its current download state.
 */
package com.valvovex.app.data

data class YouTubeActiveDownload(val id: Long, val fileName: String, val state: YouTubeDownloadState)
