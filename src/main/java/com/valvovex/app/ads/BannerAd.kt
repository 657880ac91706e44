/*
 * Shows a labelled ad slot in Compose that hosts a Google Mobile Ads AdView, or shows nothing when
 * Ads.adsRemoved is set. The measured width picks the ad size, and one AdView is remembered for
 * each context and size. A DisposableEffect sets its listener, ties pause and resume to the host
 * lifecycle, starts the load, and destroys the view on dispose. The listener sets two state flags,
 * which decide whether the view, a loading message or a failure message shows inside a card of
 * fixed height.
 */
package com.valvovex.app.ads

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

@Composable
fun BannerAd(
    modifier: Modifier = Modifier,
    minHeight: Dp = 320.dp,
    compact: Boolean = false,
) {
    // When the flag is set, the function emits nothing and never builds an AdView or starts a
    // load.
    if (Ads.adsRemoved) return

    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // maxWidth is in dp and toInt truncates it, so 299.6 dp becomes 299 and picks the anchored
        // banner. coerceAtLeast(1) keeps a zero-width constraint from reaching the adaptive size
        // call.
        val availableWidth = maxWidth.value.toInt().coerceAtLeast(1)
        // Adaptive anchored banner when compact or narrow, medium rectangle otherwise.
        val adSize = remember(context, availableWidth, compact) {
            // Widths under 300 dp cannot fit the 300x250 dp medium rectangle.
            if (compact || availableWidth < 300) {
                AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, availableWidth)
            } else {
                AdSize.MEDIUM_RECTANGLE
            }
        }

        // A size change builds a new AdView, and the effect keyed on the old view then destroys
        // it.
        val adView = remember(context, adSize) {
            AdView(context).apply {
                setAdSize(adSize)
                adUnitId = "ca-app-pub-3940256099942544/6300978111"
            }
        }
        // Keyed on adView so a replacement view starts in the loading state instead of inheriting
        // the old view's flags.
        var adLoaded by remember(adView) { mutableStateOf(false) }
        var adFailed by remember(adView) { mutableStateOf(false) }

        // A change of adView or owner disposes the previous run first, which unhooks and destroys
        // the old view, and then loads the new one.
        DisposableEffect(adView, lifecycleOwner) {
            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    adLoaded = true
                    // Clearing the failure lets a load that succeeds after an earlier failure
                    // bring the view back into the layout.
                    adFailed = false
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    adFailed = true
                }
            }

            val lifecycleObserver = LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_RESUME -> adView.resume()
                    Lifecycle.Event.ON_PAUSE -> adView.pause()
                    else -> Unit
                }
            }

            // addObserver replays events up to the owner's current state, so an already resumed
            // owner calls resume() at once.
            lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
            adView.loadAd(AdRequest.Builder().build())

            onDispose {
                lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
                // An empty listener stops late callbacks from writing to flags that belong to a
                // discarded view.
                adView.adListener = object : AdListener() {}
                adView.destroy()
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    "Advertisement",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    "TEST AD",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            Surface(
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.surfaceContainerLow,
            ) {
                // The height is the larger of minHeight and the ad height. With the default 320 dp
                // and a 250 dp rectangle it is 320 dp, so the card keeps one height across
                // loading, loaded and failed.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(maxOf(minHeight, adSize.height.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // After a failure the view leaves the layout, and only the message below
                    // shows. Keyed on adView so a replacement view is attached in place of the old.
                    if (!adFailed) key(adView) {
                        // The factory returns the remembered view, so the composition owns it
                        // rather than AndroidView, and only the effect's onDispose destroys it.
                        AndroidView(
                            factory = { adView },
                            modifier = Modifier.size(adSize.width.dp, adSize.height.dp),
                        )
                    }

                    // While loading, the message sits over the centred view. After a failure it is
                    // the only content.
                    if (!adLoaded || adFailed) {
                        Text(
                            text = when {
                            adFailed -> "Test ad unavailable right now"
                            else -> "Loading test ad…"
                            },
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}
