/*
 * Keeps the status screen's reusable composable pieces as top-level values, so each lambda is
 * built once and then shared. The RowScope lambdas fit button content slots, and the
 * LazyGridItemScope lambdas fit lazy grid items.
 */
package com.valvovex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvovex.app.R
import com.valvovex.app.ads.BannerAd

/**
 * The second argument is the content description that accessibility services read out.
 */
internal val refreshIcon: @Composable () -> Unit = {
            Icon(Icons.Outlined.Refresh, "Refresh statuses")
        }

/**
 * Gives SaverWelcome a drawable resource id plus two strings, used as its logo, title and
 * subtitle.
 */
internal val welcomeItem: @Composable LazyGridItemScope.() -> Unit = {
            SaverWelcome(
                        logo = R.drawable.ic_whatsapp,
                        title = "Keep a status you love",
                        subtitle = "View it in WhatsApp, then save it here.",
                    )
        }

/**
 * Both compact labels use 11 sp, which is smaller than the default-sized "Choose folder" label.
 */
internal val folderButtonText: @Composable RowScope.() -> Unit = {
            Text("Folder", fontSize = 11.sp, color = saverAccent())
        }

internal val businessButtonText: @Composable RowScope.() -> Unit = {
            Text("Business", fontSize = 11.sp, color = saverAccent())
        }

/**
 * No progress value is passed, so this is the indeterminate bar, stretched across the item's full
 * width.
 */
internal val loadingItem: @Composable LazyGridItemScope.() -> Unit = {
            LinearProgressIndicator(Modifier.fillMaxWidth(), color = saverAccent())
        }

internal val chooseFolderButtonText: @Composable RowScope.() -> Unit = {
            Text("Choose folder", color = saverAccent())
        }

/**
 * Gives the banner 6 dp of space above it inside its grid item.
 */
internal val bannerItem: @Composable LazyGridItemScope.() -> Unit = {
            BannerAd(Modifier.padding(top = 6.dp), 90.dp, true)
        }

/**
 * Unlike the other labels here, Share keeps the theme's default text color.
 */
internal val shareButtonText: @Composable RowScope.() -> Unit = {
            Text("Share")
        }
