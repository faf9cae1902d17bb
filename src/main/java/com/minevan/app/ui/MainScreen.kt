/*
 * Draws the signed-in app shell: it shows a login screen until the view model reports a session,
 * then a Scaffold that shows one of four tab screens under a custom bottom bar. MainScreen reads
 * three view-model flows as Compose state and keeps the selected tab index itself. It passes the
 * index down through CompactBottomBar to each CompactNavItem, and clicks send the new index back
 * up through onSelect. The pending-action count becomes a badge on the tickets item. TabIcon gives
 * each tab either a Material icon or a canvas-drawn scanner glyph.
 */
package com.minevan.app.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.minevan.app.AppViewModel
import com.minevan.app.R

@Composable
fun MainScreen(viewModel: AppViewModel) {
    // Each collectAsState subscription recomposes MainScreen when its flow emits, so login, badge
    // count and bar visibility follow the view model.
    val isLoggedIn by viewModel.isLoggedIn.collectAsState()
    val pendingActions by viewModel.pendingActions.collectAsState()
    val hideBottomBar by viewModel.scannerFullscreen.collectAsState()

    // AppUpdateHost is called before the login check, so it is composed both on the login screen
    // and in the tabbed shell.
    AppUpdateHost(viewModel)

    // Returning early skips the Scaffold, so none of the tab screens are composed while logged
    // out.
    if (!isLoggedIn) {
        LoginScreen(viewModel)
        return
    }

    // rememberSaveable keeps the index through configuration changes, starting on the scanner tab
    // (0). It sits after the early return, so it leaves composition on logout, and the next login
    // starts again at tab 0.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }

    Scaffold(
        bottomBar = {
            if (!hideBottomBar) {
                CompactBottomBar(
                    selectedTab = selectedTab,
                    onSelect = { selectedTab = it },
                    pendingCount = pendingActions.size
                )
            }
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Box(modifier = Modifier.padding(padding)) {
            // These indices must match the ones CompactBottomBar passes to onSelect. Any value
            // other than 0 to 2 falls through to the profile screen.
            when (selectedTab) {
                0 -> ScannerScreen(viewModel)
                1 -> TicketsTabScreen(viewModel)
                2 -> HistoryScreen(viewModel)
                else -> ProfileScreen(viewModel)
            }
        }
    }
}

@Composable
private fun CompactBottomBar(
    selectedTab: Int,
    onSelect: (Int) -> Unit,
    pendingCount: Int
) {
    Surface(
        color = MaterialTheme.colorScheme.surfaceContainer,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp
    ) {
        // The inset padding is applied before the fixed height, so the row's 52dp of content sits
        // above the system navigation bar rather than under it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.navigationBars)
                .height(52.dp)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceEvenly
        ) {
            CompactNavItem(
                selected = selectedTab == 0,
                onClick = { onSelect(0) },
                tab = NavTab.Scan,
                label = stringResource(R.string.scan_tab)
            )
            // Only the tickets item receives a badge count. The other items keep the default of 0
            // and draw no badge.
            CompactNavItem(
                selected = selectedTab == 1,
                onClick = { onSelect(1) },
                tab = NavTab.Tickets,
                label = stringResource(R.string.tickets_title),
                badgeCount = pendingCount
            )
            CompactNavItem(
                selected = selectedTab == 2,
                onClick = { onSelect(2) },
                tab = NavTab.History,
                label = stringResource(R.string.history_title)
            )
            CompactNavItem(
                selected = selectedTab == 3,
                onClick = { onSelect(3) },
                tab = NavTab.Profile,
                label = stringResource(R.string.profile_title)
            )
        }
    }
}

@Composable
private fun RowScope.CompactNavItem(
    selected: Boolean,
    onClick: () -> Unit,
    tab: NavTab,
    label: String,
    badgeCount: Int = 0
) {
    // Both the icon tint and the label use this one animated colour, so they fade together between
    // primary and onSurfaceVariant when selection changes.
    val color by animateColorAsState(
        targetValue = if (selected) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        },
        animationSpec = spring(stiffness = 400f),
        label = "navColor"
    )

    // With a remembered interaction source and a null indication, taps register but draw no
    // ripple.
    val interactionSource = remember { MutableInteractionSource() }

    // weight(1f) from RowScope gives each of the four items an equal share of the row width.
    Column(
        modifier = Modifier
            .weight(1f)
            .height(52.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // The fixed 28dp box keeps every icon slot the same size whether or not a badge is shown.
        Box(
            modifier = Modifier.size(28.dp),
            contentAlignment = Alignment.Center
        ) {
            BadgedBox(
                badge = {
                    if (badgeCount > 0) {
                        Badge(
                            containerColor = Color(0xFFE65100),
                            contentColor = Color.White
                        ) {
                            // Counts above 99 are shown as 99, so 150 pending actions displays
                            // "99".
                            Text(badgeCount.coerceAtMost(99).toString())
                        }
                    }
                }
            ) {
                TabIcon(tab, color, Modifier.size(26.dp))
            }
        }
        Spacer(Modifier.height(1.dp))
        // The label is kept to one unwrapped line and cut off at the item edge instead of ending
        // in an ellipsis.
        Text(
            text = label,
            modifier = Modifier.fillMaxWidth(),
            color = color,
            fontSize = 10.sp,
            fontWeight = FontWeight.Light,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = 1
        )
    }
}

@Composable
private fun TabIcon(tab: NavTab, tint: Color, modifier: Modifier = Modifier) {
    // The when is exhaustive over NavTab, and none of the icons has a content description.
    when (tab) {
        NavTab.Scan -> ScannerTabIcon(tint, modifier)
        NavTab.Tickets -> Icon(Icons.Filled.ConfirmationNumber, null, modifier = modifier, tint = tint)
        NavTab.History -> Icon(Icons.Filled.History, null, modifier = modifier, tint = tint)
        NavTab.Profile -> Icon(Icons.Filled.Person, null, modifier = modifier, tint = tint)
    }
}

@Composable
private fun ScannerTabIcon(tint: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        // The stroke is converted to pixels because all Canvas coordinates below are in pixels.
        val stroke = 2.2.dp.toPx()
        // A round cap reaches half a stroke past each line end, so insetting by 0.6 strokes keeps
        // the caps inside the canvas.
        val cornerInset = stroke * 0.6f
        // For the 26dp icon this makes each bracket arm 26 × 0.28 = 7.28dp long.
        val cornerLen = size.minDimension * 0.28f

        // Viewfinder corner brackets
        fun corner(x: Float, y: Float, dx: Float, dy: Float) {
            // From (x, y) one arm is drawn horizontally and one vertically. Negative dx or dy
            // makes an arm point left or up.
            drawLine(tint, Offset(x, y), Offset(x + dx, y), stroke, StrokeCap.Round)
            drawLine(tint, Offset(x, y), Offset(x, y + dy), stroke, StrokeCap.Round)
        }

        // The signs of dx and dy turn each bracket's arms inward from its own corner.
        corner(cornerInset, cornerInset, cornerLen, cornerLen)
        corner(size.width - cornerInset, cornerInset, -cornerLen, cornerLen)
        corner(cornerInset, size.height - cornerInset, cornerLen, -cornerLen)
        corner(size.width - cornerInset, size.height - cornerInset, -cornerLen, -cornerLen)

        // Barcode bars in the center
        val cx = size.width / 2f
        val cy = size.height / 2f
        val barWidth = size.width * 0.38f
        val barHeight = size.height * 0.28f
        val startX = cx - barWidth / 2f
        val top = cy - barHeight / 2f
        // Five bars and four equal spaces make nine units, so gap = barWidth / 9. Bar i starts 2i
        // gaps from startX. At 26dp, barWidth is 9.88dp and gap is about 1.10dp.
        val gap = barWidth / (5 * 2f - 1f)

        repeat(5) { i ->
            val x = startX + i * gap * 2f
            // The heights are symmetric: outer bars are full height, bars 1 and 3 are 0.7, and the
            // middle bar is 0.88.
            val heightFactor = when (i) {
                0 -> 1f
                1, 3 -> 0.7f
                4 -> 1f
                else -> 0.88f
            }
            val h = barHeight * heightFactor
            // Shorter bars are centred vertically within the barHeight band.
            val yTop = top + (barHeight - h) / 2f
            // Each bar is a vertical line placed 0.35 gap into its slot, with a stroke 0.75 gap
            // wide. Its round caps add half a stroke above and below h.
            drawLine(
                color = tint,
                start = Offset(x + gap * 0.35f, yTop),
                end = Offset(x + gap * 0.35f, yTop + h),
                strokeWidth = gap * 0.75f,
                cap = StrokeCap.Round
            )
        }
    }
}
