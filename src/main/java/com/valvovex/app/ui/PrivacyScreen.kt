/*
 * Shows a two-level, read-only policy viewer built with Jetpack Compose. A fixed list of policy
 * documents, each made of titled text sections, is defined once at file level and never changes.
 * The screen keeps a single piece of state, the selected document: when it is null the screen
 * lists the document titles, and when it is set the screen shows that document's sections. Both
 * the system back gesture and the toolbar arrow clear the selection before leaving, so going back
 * from a document returns to the list, and only going back from the list calls the caller's
 * onBack.
 */
package com.valvovex.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The list order is the order of the rows on the list view, and each document's sections are shown
 * in the order given. A document's title is used twice: as its row label in the list and as the
 * toolbar title while it is open. Adding a document here is enough to make it appear and open,
 * because nothing else refers to the entries by position.
 */
private val policyDocuments = listOf(
    PolicyDocument(
        title = "Terms of Use",
        sections = listOf(
            PolicySection(
                title = "Using SaveIt",
                body = "SaveIt helps you open supported links, view available media, and save files to your device. You are responsible for how you use the app and for making sure that your use follows applicable laws and the terms of the website or service where the content is hosted."
            ),
            PolicySection(
                title = "Rights and permissions",
                body = "Only save or share content that you created, own, or have permission to use. Respect copyrights, privacy rights, and platform restrictions. Do not use SaveIt to bypass DRM, access controls, private content, or technical protections."
            ),
            PolicySection(
                title = "Third-party services",
                body = "SaveIt is not affiliated with or endorsed by WhatsApp, Instagram, YouTube, Pinterest, or other third-party platforms. Those services control their own content, availability, accounts, and terms. A link or feature may stop working when a third-party service changes."
            ),
            PolicySection(
                title = "Downloads and your device",
                body = "Downloads are saved on your device. You are responsible for checking that you have enough storage and for managing, backing up, or deleting saved files. SaveIt does not guarantee that a link will resolve or that a download will always complete."
            ),
            PolicySection(
                title = "Ads and purchases",
                body = "The app may show ads. SaveIt Pro purchases, if offered, are processed by Google Play. Payment methods and billing details are handled by Google Play, and its purchase and refund terms apply."
            ),
            PolicySection(
                title = "Availability and changes",
                body = "We may update, suspend, or discontinue app features to maintain or improve the service. These terms may also be updated. The current version and effective date are shown here."
            ),
            PolicySection(
                title = "Contact",
                body = "Before publishing, the developer should add a monitored support email address here and in the store listing."
            )
        )
    ),
    PolicyDocument(
        title = "Privacy Policy",
        sections = listOf(
            PolicySection(
                title = "Who this applies to",
                body = "This policy describes SaveIt, package com.valvovex.app. SaveIt does not require an account or login."
            ),
            PolicySection(
                title = "Information processed by SaveIt",
                body = "When you paste or share a link, SaveIt processes that URL to identify supported media and request information from the source website. The source website receives the requests needed to load or resolve the link and may receive your network address and other request data. Avoid sharing links that contain private tokens or personal information."
            ),
            PolicySection(
                title = "Browser cookies and session data",
                body = "SaveIt includes an in-app browser. Websites you open may store or read their own cookies and session data through Android WebView. When you choose to save media from a page, the app may use that page's session cookie for the request to that same website. SaveIt does not operate those websites or receive their account passwords."
            ),
            PolicySection(
                title = "Files and settings on your device",
                body = "Downloaded media is saved on your device, including in the Downloads folder. App preferences such as reminder and appearance choices are stored locally. SaveIt has no account system and does not upload your saved media to a SaveIt server. Files in shared storage may remain after uninstalling the app; delete them from your device if you no longer want them."
            ),
            PolicySection(
                title = "Advertising",
                body = "SaveIt integrates the Google Mobile Ads SDK. Google states that this SDK may automatically collect and share an IP address, app interactions, diagnostic information, and device or account identifiers for advertising, analytics, and fraud prevention. Google may use the IP address to estimate general location. Google handles this data under its own policies. The app build currently uses Google's test ad identifiers; production ad configuration may change what data is processed."
            ),
            PolicySection(
                title = "Payments",
                body = "If you buy SaveIt Pro, Google Play processes the transaction. SaveIt checks purchase status through Google Play Billing; SaveIt does not receive your full payment card details."
            ),
            PolicySection(
                title = "Sharing and retention",
                body = "Link requests go to the relevant source platform, and advertising and purchase data may be handled by Google services as described above. SaveIt's local settings remain until cleared or the app is uninstalled. Downloaded files remain until you delete them. Third-party services control their own retention."
            ),
            PolicySection(
                title = "Security and your choices",
                body = "Use your device's app-storage controls to clear SaveIt's local app data and manage downloaded files in your Downloads folder. You can control or reset advertising identifiers through Android settings. Data sent to source websites and Google services is subject to their security and privacy practices."
            ),
            PolicySection(
                title = "Children and contact",
                body = "SaveIt is not designed to collect a child's personal information. If you have a privacy question or request, contact the developer using the support email that must be added here before publication."
            )
        )
    ),
    PolicyDocument(
        title = "Cookies Policy",
        sections = listOf(
            PolicySection(
                title = "SaveIt and cookies",
                body = "SaveIt does not operate a cookie-based account service. Its in-app browser uses Android WebView, where websites you visit may use cookies and similar technologies to keep you signed in, remember preferences, or provide their services."
            ),
            PolicySection(
                title = "Using a website session",
                body = "If you request media from a page that you opened in SaveIt's browser, the app may pass that page's session cookie with a request to that same website so it can identify the page or media. Cookies are not intentionally sent to unrelated websites by this feature."
            ),
            PolicySection(
                title = "Advertising technologies",
                body = "The Google Mobile Ads SDK may use device identifiers and similar technologies to deliver, measure, and protect ads. Google explains how its services use data in its privacy resources. The current build uses Google's test ad identifiers; production advertising settings may differ."
            ),
            PolicySection(
                title = "Managing cookies and ad choices",
                body = "Cookies are controlled by the websites that set them and by Android WebView. You can sign out of a website and use Android app-storage controls to clear SaveIt data. You can manage or reset the advertising identifier in Android settings. Clearing app data may remove local preferences."
            ),
            PolicySection(
                title = "Third-party policies",
                body = "Websites and Google have their own privacy and cookie policies. Review those policies when using their services; SaveIt cannot control their cookie practices or retention."
            )
        )
    ),
    PolicyDocument(
        title = "Reward Code",
        sections = listOf(
            PolicySection(
                title = "Reward codes",
                body = "SaveIt does not currently offer a reward-code redemption program. Do not pay anyone or share passwords, verification codes, or payment details in exchange for a SaveIt reward code. If an official program is introduced, its eligibility and redemption terms will be shown in the app."
            )
        )
    )
)

/**
 * Takes only an exit callback and keeps which document is open in its own state. The caller is
 * told only when the user leaves from the list view, not when moving between a document and the
 * list.
 */
@Composable
fun PrivacyScreen(onBack: () -> Unit) {
    // Null means the list view; any non-null value is the open document. It is held with remember
    // rather than rememberSaveable, so it lasts only as long as this composition, and a recreated
    // screen starts on the list again.
    var selected by remember { mutableStateOf<PolicyDocument?>(null) }
    // Enabled only while a document is open, so system back then returns to the list. On the list
    // view this handler is disabled, so back is left to whatever outer handler exists and onBack
    // is not called from here.
    BackHandler(enabled = selected != null) { selected = null }

    // The status-bar and navigation-bar insets are applied to the whole column, so both the
    // toolbar and the content stay clear of the system bars.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        // A fixed 56dp toolbar row with the back arrow and the current title centred vertically.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .padding(start = 8.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Uses the same two-step rule as the BackHandler. For example, with the privacy
            // document open, the first tap only clears the selection and shows the list, and a
            // second tap calls onBack.
            IconButton(onClick = { if (selected != null) selected = null else onBack() }) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back"
                )
            }
            // Falls back to the generic "Privacy" label when no document is selected, so the title
            // always says which view is showing.
            Text(
                text = selected?.title ?: "Privacy",
                modifier = Modifier.padding(start = 8.dp),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium
            )
        }

        // Uses the theme's outline colour at 55% opacity, giving a softer line than the plain
        // outline colour.
        HorizontalDivider(
            thickness = 1.dp,
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = .55f)
        )

        // Copies the delegated state into a local val, because Kotlin cannot smart-cast a
        // delegated var. This copy is what lets the else branch use document as non-null.
        val document = selected
        if (document == null) {
            // Adds a small gap below the divider before the first row.
            Spacer(Modifier.height(4.dp))
            // The rows sit directly in the outer column without vertical scrolling, so every row
            // is laid out at once. With the four documents defined above, that means four rows.
            // Putting clickable before padding makes the whole padded row, not just the text, the
            // touch target.
            policyDocuments.forEach { item ->
                Text(
                    text = item.title,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { selected = item }
                        .padding(horizontal = 22.dp, vertical = 20.dp),
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Normal
                )
            }
        } else {
            // Scrolls only the document view. The scroll state is remembered inside this branch,
            // so it is dropped when the user returns to the list, and the next document they open
            // starts at the top.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 22.dp, vertical = 18.dp)
            ) {
                // This line is the same for every document and does not come from the document
                // data.
                Text(
                    text = "Effective date: October 8, 2026",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
                // Separates the date line from the first section heading.
                Spacer(Modifier.height(18.dp))
                // Each section is drawn as a bold 16sp heading, a 6dp gap, then a 14sp body with a
                // 21sp line height. A section with an empty body still takes up its heading and
                // both spacers.
                document.sections.forEach { section ->
                    Text(
                        text = section.title,
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = section.body,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp,
                        lineHeight = 21.sp
                    )
                    // This gap follows every section, including the last one, so it also leaves
                    // space at the bottom of the scrolled content.
                    Spacer(Modifier.height(18.dp))
                }
            }
        }
    }
}
