package com.valvovex.app.ui

import androidx.compose.material3.DrawerState

/** Closes the navigation drawer. */
internal suspend fun DrawerState.closeDrawer() = close()
