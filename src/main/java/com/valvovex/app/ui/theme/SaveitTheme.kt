package com.valvovex.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import com.valvovex.app.ui.DeepPurple
import com.valvovex.app.ui.Orange
import com.valvovex.app.ui.Pink
import com.valvovex.app.ui.Purple

private val LightColors = lightColorScheme(primary = Pink, secondary = Purple, tertiary = Orange)

private val DarkColors = darkColorScheme(primary = Pink, secondary = Purple, tertiary = Orange, primaryContainer = DeepPurple)

/** The app's Material theme in the brand colours; the saver screens' SaverTheme nests inside it. */
@Composable
fun SaveitTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
}
