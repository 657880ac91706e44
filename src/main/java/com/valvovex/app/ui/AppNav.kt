/*
 * Builds the app's single navigation graph inside a Scaffold, starting at a splash route that
 * forwards to onboarding or home depending on a flag kept in shared preferences. Routes are plain
 * strings, and each screen gets callbacks that navigate, pop the back stack, or open the browser
 * route with a URL-encoded query argument. The current route, read from the back stack as
 * observable state, decides whether the download button shows and feeds navigateToTab for
 * tab-style jumps. A URL shared into the app through MainActivity sends the user home, but only
 * once onboarding is done.
 */
package com.valvovex.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.valvovex.app.MainActivity
import com.valvovex.app.SaveItApp
import com.valvovex.app.ui.intro.SaveItIntroScreen

@Composable
fun AppNav(onExitApp: () -> Unit = {}) {
    val navController = rememberNavController()
    val context = LocalContext.current
    // The onboarding_done flag in these preferences is written by both onboarding exits and read
    // by the splash timeout and the shared-URL effect.
    val prefs = context.getSharedPreferences("saveit_prefs", Context.MODE_PRIVATE)
    val backStackEntry by navController.currentBackStackEntryAsState()
    // For the browser destination this is the route pattern "browser?url={url}", not the filled-in
    // URL, which is why tabDestinations lists the pattern.
    val currentDestination = backStackEntry?.destination?.route
    val tabDestinations = setOf("home", "history", "downloads", "status", "insta_saver", "story_saver", "browser?url={url}", "settings")
    // Used as the LaunchedEffect key below, so the check runs again whenever a different shared
    // URL arrives.
    val shareUrlToOpen = MainActivity.sharedUrlState

    // When a shared URL arrives and onboarding is done, navigate home
    LaunchedEffect(shareUrlToOpen) {
        // A null or blank URL is ignored, and before onboarding is finished a share does not pull
        // the user away from splash or onboarding.
        if (shareUrlToOpen?.isNotBlank() == true && prefs.getBoolean("onboarding_done", false)) {
            // Skipping the navigation when already on home, plus launchSingleTop, keeps a second
            // home entry off the stack.
            if (currentDestination != "home") {
                navController.navigate("home") { launchSingleTop = true }
            }
        }
    }

    Scaffold(
        floatingActionButton = {
            if (currentDestination in tabDestinations && currentDestination != "downloads") {
                FloatingActionButton(
                    onClick = { navController.navigateToTab(currentDestination, "downloads") },
                    containerColor = Pink,
                    contentColor = Color.White
                ) {
                    Icon(Icons.Default.Download, contentDescription = "My Downloads")
                }
            }
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = "splash",
            modifier = Modifier.padding(innerPadding).fillMaxSize()
        ) {

            composable("splash") {
                SplashScreen(
                    onTimeout = {
                        val isOnboarded = prefs.getBoolean("onboarding_done", false)
                        navController.navigate(if (isOnboarded) "home" else "onboarding") {
                            // Removing splash inclusively means Back from home or onboarding never
                            // lands on the splash again.
                            popUpTo("splash") { inclusive = true }
                        }
                    }
                )
            }

            // Both exits set onboarding_done so the next splash goes straight home; Explore Pro
            // pushes paywall without popping onboarding, so closing the paywall returns to the
            // intro.
            composable("onboarding") {
                SaveItIntroScreen(
                    onDone = {
                        prefs.edit().putBoolean("onboarding_done", true).apply()
                        navController.navigate("home") {
                            popUpTo("onboarding") { inclusive = true }
                        }
                    },
                    onExplorePro = {
                        prefs.edit().putBoolean("onboarding_done", true).apply()
                        navController.navigate("paywall")
                    }
                )
            }

            // The how-to pages; Skip or "Get Started" returns to where the user came from.
            composable("tutorial") {
                // Popping returns to whichever screen opened the tutorial (home or settings).
                OnboardingScreen(onDone = { navController.popBackStack() })
            }

            composable("home") {
                // Runs each time home enters composition; the as? cast yields null when the
                // application is not a SaveItApp, which skips the assignment.
                LaunchedEffect(Unit) {
                    (context.applicationContext as? SaveItApp)?.appOpenAds?.enabled = true
                }
                // Back on home exits the app instead of popping, since splash and onboarding have
                // already been removed beneath it.
                BackHandler { onExitApp() }
                HomeScreen(
                    onOpenStatusSaver = { navController.navigate("status") },
                    onOpenInstagram = { navController.navigate("insta_saver") },
                    onOpenHistory = { navController.navigate("history") },
                    onOpenBrowser = { url -> navController.navigate("browser?url=${Uri.encode(url)}") },
                    onOpenTutorial = { navController.navigate("tutorial") },
                    onOpenPaywall = { navController.navigate("paywall") },
                    onOpenSettings = { navController.navigate("settings") },
                    onOpenPrivacy = { navController.navigate("privacy") },
                    onOpenStorySaver = { navController.navigate("story_saver") }
                )
            }

            composable("status") {
                StatusScreen(
                    onBack = { navController.popBackStack() }
                )
            }

            composable("insta_saver") {
                InstaSaverScreen(
                    onBack = { navController.popBackStack() },
                    onHistory = { navController.navigate("history") },
                    onBrowser = { url -> navController.navigate("browser?url=${Uri.encode(url)}") },
                    onNavigateToPaywall = { navController.navigate("paywall") }
                )
            }

            composable("story_saver") {
                StorySaverScreen(
                    onBack = { navController.popBackStack() },
                    onOpenBrowser = { navController.navigate("browser?url=${Uri.encode("https://www.instagram.com")}") }
                )
            }

            composable("history") {
                HistoryScreen(
                    onBack = { navController.popBackStack() }
                )
            }

            composable("downloads") {
                DownloadsScreen(
                    onBack = { navController.popBackStack() }
                )
            }

            composable("settings") {
                MediaSaverDrawerContent(
                    onOpenHistory = { navController.navigateToTab(currentDestination, "history") },
                    onOpenBrowser = {
                        navController.navigateToTab(currentDestination, "browser?url=${Uri.encode("https://www.google.com")}")
                    },
                    onOpenTutorial = { navController.navigate("tutorial") },
                    onOpenPaywall = { navController.navigate("paywall") },
                    onOpenPrivacy = { navController.navigate("privacy") },
                    onClose = { navController.popBackStack() },
                    isSheet = true
                )
            }

            composable("privacy") {
                PrivacyScreen(
                    onBack = { navController.popBackStack() }
                )
            }

            composable(
                route = "browser?url={url}",
                arguments = listOf(navArgument("url") { 
                    type = NavType.StringType 
                    // The default makes the url argument optional, so the route still resolves
                    // when no query value is given.
                    defaultValue = ""
                })
            ) { backStackEntry ->
                val url = backStackEntry.arguments?.getString("url") ?: ""
                // A missing argument bundle also falls back to the default rather than null.
                BrowserScreen(
                    initialUrl = url,
                    onBack = { navController.popBackStack() },
                    onNavigateToPaywall = { navController.navigate("paywall") }
                )
            }

            composable("paywall") {
                PaywallScreen(
                    onClose = { navController.popBackStack() }
                )
            }
        }
    }
}

/**
 * Does nothing when current already equals target; otherwise pops back to home while saving the
 * state of the popped entries, reuses a top entry for target, and restores any state saved earlier
 * for it. Example: from history, tapping the download button pops history (saving it), pushes
 * downloads, and Back then returns to home. The check compares exact strings, so a filled-in
 * browser URL never equals the route pattern.
 */
private fun NavHostController.navigateToTab(current: String?, target: String) {
    if (current == target) return
    navigate(target) {
        popUpTo("home") { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}
