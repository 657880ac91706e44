package com.valvovex.app.ui

/** Opens the app's URL in the browser, or an empty URL when it has none. */
internal class NavigateToAppAction(
  private val onNavigateToBrowser: (String) -> Unit,
  private val app: SupportedApp,
) : () -> Unit {
  override fun invoke() {
    // No check for blank happens here, so onNavigateToBrowser must cope with "".
    onNavigateToBrowser(app.url ?: "")
  }
}
