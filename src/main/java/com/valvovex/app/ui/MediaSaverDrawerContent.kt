package com.valvovex.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun clearCacheAndReport(
    ctx: Context,
    cacheSizeText: MutableState<String>,
    clearing: MutableState<Boolean>
) {
    // Size is re-read rather than set to zero because clearing can be partial; the label then
    // shows what actually remains.
    val cleared = withContext(Dispatchers.IO) { clearCacheDir(ctx) }
    // Refresh the displayed size after clearing
    val freshSize = withContext(Dispatchers.IO) { calculateCacheSize(ctx) }
    cacheSizeText.value = freshSize
    // Toast needs the main thread; withContext resumes on the caller's dispatcher, so callers must
    // run this from the main thread.
    Toast.makeText(ctx, if (cleared) "Cache cleared" else "Some cache files could not be removed", Toast.LENGTH_SHORT).show()
    // Reset last, so the clearing flag stays set until the size and toast are updated.
    clearing.value = false
}
