/*
 * Shows a swipeable onboarding walkthrough built from the fixed pages list, then returns control
 * through the onDone callback. OnboardingScreen owns the pager state and stacks a Skip label,
 * page-indicator dots and a Next/Get Started button over a HorizontalPager. Each pager slot
 * renders one entry with OnboardPage, which uses Chip for its two floating labels. The current
 * page index is the only shared state: it picks the active dot, hides Skip and switches the button
 * between scrolling forward and finishing. onDone fires from Skip on any page but the last, or
 * from the button on the last page.
 */
package com.valvovex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * The pager shows entries in list order, so the last entry is the one where Skip hides and the
 * button finishes. OnboardPage builds a linear gradient from each entry's colors and reads
 * chips[0] and chips[1], and every entry here passes two colors and two labels.
 */
internal val pages = listOf(
    Page(
        "Copy from any app",
        "Open Instagram, YouTube, Pinterest, X, Threads, Facebook, WhatsApp or ShareChat, tap Share, then copy the link.",
        listOf(Pink, Color(0xFFFF8A2B)), "🔗",
        listOf("📎 Copy link", "Any platform")
    ),
    Page(
        "Paste in SaveIt",
        "SaveIt reads your clipboard and spots the link automatically. No typing needed.",
        listOf(Purple, Pink), "📋",
        listOf("📋 Paste", "✨ Auto-detected")
    ),
    Page(
        "Save WhatsApp Status",
        "View a friend's photo or video status, then tap once to save it to your Gallery before it disappears in 24 hours.",
        listOf(Color(0xFF128C7E), Color(0xFF25D366)), "💬",
        listOf("👀 View status", "⬇ Save instantly")
    ),
    Page(
        "Save Instagram Stories",
        "Open a public Instagram story, copy the link or tap Save, and keep the moment even after it expires.",
        listOf(Color(0xFF8A3FFC), Pink), "📸",
        listOf("📸 Any story", "🔒 Public accounts")
    ),
    Page(
        "Save & watch offline",
        "Every download lands in your Gallery, ready to watch anytime, even without internet.",
        listOf(Coral, Amber), "⬇",
        listOf("⚡ Fast queue", "📁 Gallery ready")
    ),
    Page(
        "You're all set",
        "Start pasting links or saving statuses and stories right away. Welcome to SaveIt.",
        listOf(Coral, Amber), "✔",
        listOf("✔ All set", "🚀 Ready to save")
    ),
)

@Composable
fun OnboardingScreen(onDone: () -> Unit) {
    // pageCount is a lambda the pager reads, giving 6 with this list.
    val pagerState = rememberPagerState(pageCount = { pages.size })
    val scope = rememberCoroutineScope()
    // With six pages lastIndex is 5, so this is true only on the sixth page. currentPage is
    // snapshot state, so reading it here recomposes the screen whenever the current page changes.
    val isLastPage = pagerState.currentPage == pages.lastIndex

    // Box draws its children in order, so the Skip label and the bottom controls sit above the
    // pager and take taps where they overlap it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface),
    ) {
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
        ) { page ->
            OnboardPage(pages[page])
        }

        // Skip on every page except the last.
        if (!isLastPage) {
            // Modifier order matters here: the status bar inset and the 16 dp padding come before
            // background and clickable, so they form a margin outside the tinted, tappable pill,
            // while the last padding sits inside it.
            Text(
                "Skip",
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .statusBarsPadding()
                    .padding(16.dp)
                    .background(Color.White.copy(alpha = 0.2f), RoundedCornerShape(14.dp))
                    .clickable { onDone() }
                    .padding(horizontal = 13.dp, vertical = 5.dp),
            )
        }

        // The overlaid controls take 22 dp padding twice, 8 dp dots, a 20 dp spacer and a 50 dp
        // button, 122 dp above the navigation bar inset; the card in OnboardPage leaves 140 dp of
        // bottom padding below its text.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(horizontal = 24.dp, vertical = 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Dots
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                repeat(pages.size) { index ->
                    val active = index == pagerState.currentPage
                    // The active dot is 24 dp wide and the rest 8 dp, and clipping to CircleShape
                    // rounds the wide one into a pill. The inactive fill is one flat color written
                    // as a two-stop gradient, so both branches pass a Brush to the same background
                    // call.
                    Box(
                        modifier = Modifier
                            .height(8.dp)
                            .width(if (active) 24.dp else 8.dp)
                            .clip(CircleShape)
                            .background(
                                if (active) BrandGradient
                                else Brush.linearGradient(listOf(Color(0xFFE6E4EE), Color(0xFFE6E4EE)))
                            ),
                    )
                }
            }
            Spacer(Modifier.height(20.dp))

            // Next / Get Started button
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .background(BrandGradient, RoundedCornerShape(14.dp))
                    .clickable {
                        // On pages 0 to 4 this animates to the next index, e.g. from 2 to 3.
                        // animateScrollToPage suspends, so it runs in the composition's coroutine
                        // scope, which is cancelled if the screen leaves composition.
                        if (isLastPage) onDone()
                        else scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (isLastPage) "Get Started" else "Next",
                    color = Color.White,
                    fontSize = 14.sp,
                    fontFamily = Sora,
                    letterSpacing = 0.4.sp,
                )
            }
        }
    }
}

/**
 * Lays out a 372 dp gradient hero with two translucent circles, the emoji badge and two chips,
 * then a rounded text card drawn 34 dp up over the hero's bottom edge.
 */
@Composable
internal fun OnboardPage(page: Page) {
    Column(modifier = Modifier.fillMaxSize()) {
        // Hero illustration area
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(372.dp)
                .background(Brush.linearGradient(page.gradient)),
        ) {
            // Background blobs
            Box(
                modifier = Modifier
                    .size(230.dp)
                    .offset(x = (-60).dp, y = (-40).dp)
                    .background(Color.White.copy(alpha = 0.13f), CircleShape),
            )
            // Aligned bottom-end and pushed 70 dp right, this circle runs past the hero's right
            // edge. The first circle is likewise pushed up and left past the top-left corner.
            Box(
                modifier = Modifier
                    .size(190.dp)
                    .align(Alignment.BottomEnd)
                    .offset(x = 70.dp, y = (-20).dp)
                    .background(Color.White.copy(alpha = 0.13f), CircleShape),
            )

            // Large emoji ring
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 96.dp)
                    .size(80.dp)
                    .border(2.dp, Color.White.copy(alpha = 0.35f), CircleShape)
                    .background(Color.White.copy(alpha = 0.12f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The 56 dp white tile centered in the 80 dp ring leaves 12 dp of tinted ring on
                // each side.
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .background(Color.White, RoundedCornerShape(18.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(page.emoji, fontSize = 26.sp)
                }
            }

            // Floating chips
            Chip(page.chips[0], Modifier.align(Alignment.TopStart).padding(start = 20.dp, top = 190.dp))
            // The first chip's 190 dp top places it just below the emoji ring, which spans 96 to
            // 176 dp from the hero's top; the second is staggered 50 dp lower on the opposite
            // side. Both indexes are read directly, so every page must carry at least two chips.
            Chip(page.chips[1], Modifier.align(Alignment.TopEnd).padding(top = 240.dp, end = 16.dp))
        }

        // Rounded card with text
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .offset(y = (-34).dp)
                .background(
                    MaterialTheme.colorScheme.surface,
                    RoundedCornerShape(topStart = 34.dp, topEnd = 34.dp),
                )
                .padding(start = 28.dp, end = 28.dp, top = 28.dp, bottom = 140.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The card's offset moves only its drawing, not its layout, so weight(1f) still sizes
            // it to the space under the hero. The 34 dp it leaves uncovered at the bottom shows
            // the outer Box's surface color, the same color as the card.
            Text(
                page.title,
                fontSize = 23.sp,
                fontFamily = Sora,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(10.dp))
            // The description uses the muted onSurfaceVariant color under the title.
            Text(
                page.desc,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.5.sp,
                fontFamily = Inter,
                textAlign = TextAlign.Center,
                lineHeight = 22.sp,
            )
        }
    }
}

@Composable
private fun Chip(label: String, modifier: Modifier = Modifier) {
    // Background and border share the 16 dp shape, and the padding comes last so it sits inside
    // both, keeping the label inset from the outline.
    Text(
        label,
        color = Color.White,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = modifier
            .background(Color.White.copy(alpha = 0.22f), RoundedCornerShape(16.dp))
            .border(1.dp, Color.White.copy(alpha = 0.4f), RoundedCornerShape(16.dp))
            .padding(horizontal = 12.dp, vertical = 7.dp),
    )
}
