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

/**
 * Each val is created once when the object is first used, so every caller gets the same lambda
 * instance.
 */
object OnboardingScreenSingletons {
    /**
     * The page index comes straight from the pager, so pages must hold at least as many entries as
     * the pager's page count, or this throws IndexOutOfBoundsException.
     */
    internal val `lambda$_1419171371`: @Composable PagerScope.(Int) -> Unit = { page ->
        OnboardPage(pages[page])
    }
}

object PaywallScreenSingletons {
    internal val `lambda$_1519804796`: @Composable () -> Unit = {
        Text(
            text = "Saveit Pro",
        )
    }

    /**
     * The content description is what screen readers announce for this icon.
     */
    internal val `lambda$_1257406694`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Close, contentDescription = "Close Pro screen")
    }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons.
     */
    internal val `lambda$1700227547`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Restore",
        )
    }

    internal val `lambda$992562797`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Refresh plans",
        )
    }

    /**
     * The colour is read from MaterialTheme during composition, so it follows the current theme.
     */
    internal val `lambda$_1976371805`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Terms of use",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
        )
    }

    internal val `lambda$_1601363380`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Privacy policy",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
        )
    }

    internal val `lambda$531828331`: @Composable RowScope.() -> Unit = {
        Text(text = "OK")
    }
}

object PrivacyScreenSingletons {
    internal val `lambda$219955310`: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back")
    }
}

object MediaSaverDrawerContentSingletons {
    internal val `lambda$_891358190`: @Composable RowScope.() -> Unit = {
        Text(text = "Send Email", color = Pink, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$266174100`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel", color = Color.Gray)
    }

    internal val `lambda$592110937`: @Composable () -> Unit = {
        Text(
            text = "Feedback",
            fontFamily = Sora,
            fontWeight = FontWeight.Bold,
        )
    }

    internal val `lambda$1170877082`: @Composable () -> Unit = {
        Text(
            text = "We'd love to hear your thoughts or bug reports to improve SaveIt!",
            fontSize = 13.sp,
        )
    }

    internal val `lambda$754948245`: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back")
    }
}
