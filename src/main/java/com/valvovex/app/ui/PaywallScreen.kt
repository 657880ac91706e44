/*
 * Renders a scrollable purchase screen for three plans, Monthly, Yearly and Lifetime. It is driven
 * by the billing state that ProBilling exposes through the application object. The selected index
 * picks both the highlighted row and the plan id passed to ProBilling.buy. Prices come from the
 * state's plans map, keyed by plan id, with fixed fallback strings when an entry is missing. On
 * entering composition the screen asks ProBilling to refresh, and any message in the state is
 * copied into a local notice, cleared from the state, and shown in an AlertDialog. billingActivity
 * walks context wrappers to find the Activity that checkout needs.
 */
package com.valvovex.app.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvovex.app.SaveItApp
import com.valvovex.app.billing.ProBilling

@Composable
fun PaywallScreen(onClose: () -> Unit) {
    // Defaults to index 2, Lifetime, and survives configuration changes through rememberSaveable.
    // It indexes names, fallbackPrices, the caption lists and ProBilling.plans directly, so it has
    // to stay within the range 0 to 2.
    var selected by rememberSaveable { mutableIntStateOf(2) }
    // Holds the text of the dialog at the bottom, and null means no dialog is shown. It is held
    // with remember rather than rememberSaveable, so an open notice is not restored after the
    // activity is recreated.
    var notice by remember { mutableStateOf<String?>(null) }
    // These lists and the inline caption lists below are read by the same index as
    // ProBilling.plans, so their order has to match it: 0 is monthly, 1 is yearly and 2 is
    // lifetime.
    val names = listOf("Monthly", "Yearly", "Lifetime")
    val fallbackPrices = listOf("₹99", "₹199", "₹299")

    val context = LocalContext.current
    // The cast requires the application class to be SaveItApp; any other Application type throws
    // ClassCastException here.
    val proBilling = (context.applicationContext as SaveItApp).proBilling
    val billing by proBilling.state.collectAsState()
    // plan is null when the billing state has no entry for the selected id. A null plan disables
    // checkout and switches the button and details text to their fallback wording.
    val activePlan = ProBilling.plans[selected]
    val plan = billing.plans[activePlan.id]
    // Keyed on Unit, so the refresh runs once when the screen enters composition and not on every
    // recomposition.
    LaunchedEffect(Unit) {
        proBilling.refresh()
    }
    // Restarts whenever billing.message changes. Copying the message into notice before calling
    // clearMessage keeps the text available to the dialog after the state no longer holds it.
    LaunchedEffect(billing.message) {
        val message = billing.message
        if (message != null) {
            notice = message
            proBilling.clearMessage()
        }
    }

    // Picks the palette from the theme's background colour rather than from a system setting: a
    // luminance below 0.5 counts as dark.
    val dark = MaterialTheme.colorScheme.background.luminance() < .5f
    val accent = if (dark) Color(0xFFFF74C2) else Color(0xFFBF0877)
    val background = if (dark) Color(0xFF19131D) else Color(0xFFFFFBFE)
    val cardColor = if (dark) Color(0xFF2B2130) else Color(0xFFF6EDF7)
    val outline = if (dark) Color(0xFF46334E) else Color(0xFFE9DFEA)

    Column(
        Modifier.fillMaxSize().background(background)
            .systemBarsPadding().verticalScroll(rememberScrollState()).padding(horizontal = 22.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClose) { Icon(Icons.Default.Close, null) }
            Text("Saveit", Modifier.weight(1f), textAlign = TextAlign.Center, fontWeight = FontWeight.Bold)
            // Restore passes true to refresh, unlike the Refresh button further down. It is
            // disabled while plans are loading or a checkout is in progress.
            TextButton(
                onClick = { proBilling.refresh(true) },
                enabled = !billing.loading && !billing.checkingOut,
            ) { Text("Restore") }
        }

        Spacer(Modifier.height(20.dp))
        // The badge is tilted by -7 degrees and the icon inside is rotated by +7, so the icon
        // appears upright.
        Box(
            Modifier.size(64.dp).rotate(-7f).clip(RoundedCornerShape(21.dp)).background(
                Brush.linearGradient(listOf(Color(0xFF9837D8), Color(0xFFDF087F), Color(0xFFF28C32))),
            ),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Outlined.EmojiEvents, null, Modifier.size(30.dp).rotate(7f), tint = Color.White)
        }
        Spacer(Modifier.height(16.dp))
        Row {
            Text("Saveit ", fontSize = 30.sp, fontWeight = FontWeight.Bold)
            Text("Pro", color = accent, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        }
        Text(
            "Your favourite moments.\nWithout the ads.",
            Modifier.padding(top = 8.dp, bottom = 22.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )

        Surface(shape = RoundedCornerShape(16.dp), color = cardColor) {
            Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.VerifiedUser, null, tint = accent)
                Column {
                    Text("An ad-free Saveit", fontWeight = FontWeight.SemiBold)
                    Text("Save and browse without interruptions.", style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        Text("Choose your plan", Modifier.fillMaxWidth().padding(top = 24.dp, bottom = 12.dp), fontWeight = FontWeight.Bold)
        names.forEachIndexed { index, name ->
            val active = selected == index
            // Looked up for each row, so every row shows its own price regardless of which plan is
            // selected.
            val localizedPlan = billing.plans[ProBilling.plans[index].id]
            // selectable on the Surface supplies the click handling and radio semantics for the
            // whole row. That is why the RadioButton below has onClick = null and only reflects
            // the current state.
            Surface(
                Modifier.fillMaxWidth().padding(bottom = 10.dp).selectable(active, role = Role.RadioButton) { selected = index },
                RoundedCornerShape(16.dp),
                color = if (active) accent.copy(alpha = .06f) else background,
                border = BorderStroke(
                    if (active) 2.dp else 1.dp,
                    if (active) accent else outline,
                ),
            ) {
                Row(Modifier.padding(14.dp).heightIn(min = 56.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = selected == index, onClick = null, colors = RadioButtonDefaults.colors(selectedColor = accent))
                    Column(Modifier.weight(1f)) {
                        // Only the Lifetime row, index 2, carries the one-time purchase label.
                        if (index == 2) {
                            Text(
                                "ONE-TIME PURCHASE",
                                Modifier.padding(bottom = 6.dp),
                                color = accent,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 0.7.sp,
                            )
                        }
                        Text(name, fontWeight = FontWeight.Bold)
                        Text(
                            listOf("Billed every month", "12 months of Pro", "No recurring payments")[index],
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 11.sp,
                        )
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        // For example, if the billing state has no entry for the yearly id, this
                        // row shows ₹199 from fallbackPrices.
                        Text(localizedPlan?.price ?: fallbackPrices[index], fontSize = 24.sp, fontWeight = FontWeight.Bold)
                        Text(listOf("/ month", "/ year", "pay once")[index], fontSize = 11.sp)
                    }
                }
            }
        }

        // Checkout needs configured billing, a loaded plan for the current selection, no load or
        // checkout in progress, and no active or pending purchase. If any one of these fails, the
        // button is disabled.
        val canCheckout = billing.configured && plan != null && !billing.loading &&
            !billing.checkingOut && !billing.active && !billing.pending
        Button(
            onClick = {
                val activity = context.billingActivity()
                if (activity != null) {
                    // Reaching the Activity matters because the code hands buy an Activity, not a
                    // plain Context. When billingActivity returns null, the else branch shows a
                    // notice instead of calling buy.
                    proBilling.buy(activity, ProBilling.plans[selected].id)
                } else {
                    notice = "Unable to open checkout. Please reopen this screen."
                }
            },
            Modifier.fillMaxWidth().padding(top = 12.dp).clip(RoundedCornerShape(14.dp))
                .background(Brush.horizontalGradient(listOf(Color(0xFF9C24C8), Color(0xFFD5087E))))
                .heightIn(min = 52.dp),
            enabled = canCheckout,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.Transparent,
                contentColor = Color.White,
                disabledContainerColor = Color.Transparent,
                disabledContentColor = Color.White.copy(alpha = .7f),
            ),
        ) {
            // The branches are checked in order: active wins over pending, pending over loading,
            // and loading over checkingOut. For example, a user with an active purchase sees "Pro
            // is active" even while the plans reload.
            val checkoutText = when {
                billing.active -> "Pro is active"
                billing.pending -> "Payment pending"
                billing.loading -> "Loading plans…"
                billing.checkingOut -> "Opening Google Play…"
                plan != null -> "Get ${names[selected]} Pro · ${plan.price}"
                else -> "Plan unavailable"
            }
            Text(checkoutText, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(8.dp))
            Icon(Icons.AutoMirrored.Outlined.ArrowForward, null, Modifier.size(18.dp))
        }
        // For example, selected 0 with a plan price of ₹99 gives "₹99 billed monthly…". With no
        // plan, the fixed listed prices are shown instead of the store prices.
        val details = when {
            plan == null -> "Listed prices: ₹99/month, ₹199/year, ₹299 once. Google Play checkout becomes available after the plans are configured."
            selected == 2 -> "${plan.price} one-time payment. No subscription or renewal."
            else -> "${plan.price} billed ${if (selected == 0) "monthly" else "yearly"}. Renews until cancelled in Google Play."
        }
        Text(details, Modifier.padding(top = 12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
        if (!billing.configured) {
            Text("Purchases are not configured yet.", Modifier.padding(vertical = 12.dp), style = MaterialTheme.typography.bodySmall)
        }
        // Hidden while a load is running, so the user cannot request another refresh until the
        // current one ends.
        if (!billing.loading) {
            TextButton(onClick = { proBilling.refresh() }) { Text("Refresh") }
        }
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
            TextButton(onClick = { notice = "Terms of use have not been published yet. Purchases will be available after store setup is complete." }) { Text("Terms") }
            TextButton(onClick = { notice = "Saved media is stored on your device. Google Play handles purchases; Google AdMob serves ads. A full privacy policy will be available before publication." }) { Text("Privacy") }
        }
    }

    // The local copy gives the dialog lambda a stable non-null String. notice is a delegated var,
    // so Kotlin cannot smart-cast it.
    val currentNotice = notice
    if (currentNotice != null) {
        // Both dismissing the dialog and pressing OK reset notice to null, which removes the
        // dialog on the next composition.
        AlertDialog(
            onDismissRequest = { notice = null },
            confirmButton = { TextButton(onClick = { notice = null }) { Text("OK") } },
            title = { Text("Subscriptions") },
            text = { Text(currentNotice) },
        )
    }
}

/**
 * Unwraps ContextWrapper layers through baseContext until it reaches an Activity. It returns null
 * on meeting a Context that is neither an Activity nor a wrapper. For example, a wrapper around a
 * wrapper around an Activity takes two steps and then returns the Activity.
 */
internal fun Context.billingActivity(): Activity? {
    var current = this
    while (current !is Activity) {
        if (current !is ContextWrapper) return null
        current = current.baseContext
    }
    return current
}
