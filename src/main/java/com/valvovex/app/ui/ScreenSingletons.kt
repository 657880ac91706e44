/*
 * Holds composable slot lambdas for the onboarding, paywall, privacy and drawer screens as vals on
 * objects, so each screen reuses one lambda instance across recompositions instead of building a
 * new one each time. Each lambda only emits fixed text or an icon, and the receiver type of each
 * one matches the slot it fills.
 */
package com.valvovex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object OnboardingScreenSingletons {
    /**
     * Shows the entry of pages at the pager's page index, so page 2 shows pages[2]; the pager's
     * page count must not go past the size of pages.
     */
    internal val onboardPage: @Composable PagerScope.(Int) -> Unit = { page ->
        OnboardPage(pages[page])
    }
}

object PaywallScreenSingletons {
    internal val titleText: @Composable () -> Unit = {
        Text(
            text = "Saveit Pro",
        )
    }

    /**
     * The content description is the label that screen readers announce for this otherwise
     * unlabeled icon.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Close, contentDescription = "Close Pro screen")
    }

    /**
     * The RowScope receiver lets this lambda be passed straight to Row-based content slots such as
     * button content.
     */
    internal val restoreText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Restore",
        )
    }

    internal val refreshPlansText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Refresh plans",
        )
    }

    /**
     * The color is read from MaterialTheme during composition, so it follows the current theme;
     * the privacy policy text uses the same 11 sp style.
     */
    internal val termsText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Terms of use",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
        )
    }

    internal val privacyPolicyText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Privacy policy",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
        )
    }

    internal val okText: @Composable RowScope.() -> Unit = {
        Text(text = "OK")
    }
}

object PrivacyScreenSingletons {
    /**
     * The auto-mirrored arrow flips direction in right-to-left layouts, so it still points back.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back")
    }
}

object MediaSaverDrawerContentSingletons {
    internal val sendEmailText: @Composable RowScope.() -> Unit = {
        Text(text = "Send Email", color = Pink, fontWeight = FontWeight.Bold)
    }

    internal val cancelText: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel", color = Color.Gray)
    }

    internal val feedbackTitle: @Composable () -> Unit = {
        Text(
            text = "Feedback",
            fontFamily = Sora,
            fontWeight = FontWeight.Bold,
        )
    }

    internal val feedbackText: @Composable () -> Unit = {
        Text(
            text = "We'd love to hear your thoughts or bug reports to improve SaveIt!",
            fontSize = 13.sp,
        )
    }

    internal val backIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back")
    }
}
