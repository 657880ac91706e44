package com.valvovex.app.ui

/** How a saved file is previewed and opened. */
enum class MediaPreviewKind { IMAGE, VIDEO, AUDIO }

/** Saved files are photos or videos; none is audio. */
fun SavedDownload.mediaPreviewKind(): MediaPreviewKind = if (isVideo) MediaPreviewKind.VIDEO else MediaPreviewKind.IMAGE
