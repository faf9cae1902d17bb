/*
 * Two Compose screens for the scanning flow. ScanIntroScreen shows a hint, a tappable QR code for
 * a URL taken from a string resource, a second empty scan frame, and a Start button that hands
 * control to the caller through onStart. ScanModeScreen offers a header with a back button and two
 * full-width tap areas, Online and Offline. It sends both the header button and the system back
 * gesture to the same onBack. Navigation state lives with the caller, and these screens only
 * invoke the callbacks they receive.
 */
package com.minevan.app.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.minevan.app.AppViewModel
import com.minevan.app.R
import com.minevan.app.ui.components.CircleBackButton
import com.minevan.app.ui.components.QrCodeImage
import com.minevan.app.ui.components.RightArrowIcon
import com.minevan.app.ui.components.ScanCornerFrame
import com.minevan.app.ui.components.TabBottomButton
import com.minevan.app.ui.components.TabTitleWithLogo
import com.minevan.app.ui.components.tabScreenBottomPadding
import com.minevan.app.ui.components.tabScreenHorizontalPadding
import com.minevan.app.ui.components.tabScreenTopPadding

/** Dark gray for offline mode button (mode chooser). */
private val OfflineModeButtonColor = Color(0xFF424242)

/**
 * Stacks the title, a weighted middle section and the bottom button, so the button stays at the
 * bottom edge whatever the screen height.
 */
@Composable
fun ScanIntroScreen(
    model: AppViewModel,
    onStart: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The context is read here, during composition, because the click lambda below runs outside
    // composition and cannot read LocalContext itself.
    val context = LocalContext.current
    // This one string feeds both the QR image content and the tap intent, so the code shown and
    // the link opened always match.
    val stageonUrl = stringResource(R.string.stageon_url)
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = tabScreenHorizontalPadding)
            .padding(top = tabScreenTopPadding, bottom = tabScreenBottomPadding),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        TabTitleWithLogo(title = stringResource(R.string.scan_title))

        // weight(1f) gives this column all the height left after the title and bottom button, and
        // Arrangement.Center centres the hint, frames and text inside that space.
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = stringResource(R.string.scan_qr_hint),
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(16.dp))
            ScanCornerFrame(
                modifier = Modifier
                    .size(128.dp)
                    .clickable {
                        // runCatching discards any exception from startActivity, such as
                        // ActivityNotFoundException when no app handles the VIEW intent, so a tap
                        // on the QR code cannot crash the screen.
                        runCatching {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(stageonUrl)))
                        }
                    }
            ) {
                // The 8dp padding insets the image inside the 128dp frame, leaving 112dp on each
                // side for the QR code.
                QrCodeImage(
                    content = stageonUrl,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(8.dp),
                    contentDescription = stringResource(R.string.qr_example)
                )
            }
            Spacer(Modifier.height(12.dp))
            Text(
                text = stringResource(R.string.scan_or_barcode),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
            )
            Spacer(Modifier.height(12.dp))
            // This frame is full width and 108dp tall, with empty content and no click handler, so
            // it is display only.
            ScanCornerFrame(
                modifier = Modifier.fillMaxWidth().height(108.dp)
            ) {}
        }
        // This button is the only path from this screen to onStart.
        TabBottomButton(
            text = stringResource(R.string.start),
            onClick = onStart
        )
    }
}

/** Mode chooser: back button and title on top, Online (top) and Offline (bottom) buttons. */
@Composable
fun ScanModeScreen(
    onOnline: () -> Unit,
    onOffline: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // While this screen is composed, the system back gesture is routed to onBack, the same action
    // as the header button, instead of the default back dispatch.
    BackHandler(onBack = onBack)
    Column(
        modifier = modifier.fillMaxSize(),
        horizontalAlignment = Alignment.Start
    ) {
        // The back button sits at TopStart while the title is aligned to Center over the full box
        // width, so the title stays centred whatever the button's width.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.primary)
                .padding(horizontal = 8.dp, vertical = 8.dp),
            contentAlignment = Alignment.TopStart
        ) {
            CircleBackButton(
                onClick = onBack
            )
            Text(
                text = stringResource(R.string.choose_mode),
                modifier = Modifier.align(Alignment.Center),
                color = Color.White,
                fontWeight = FontWeight.Light
            )
        }
        // Weights 2f here and 1f for Offline split the height left under the header 2:1. For
        // example, 600dp remaining gives 400dp to Online and 200dp to Offline.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(2f)
                .background(MaterialTheme.colorScheme.primary)
                .clickable(onClick = onOnline),
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                text = stringResource(R.string.mode_online),
                modifier = Modifier.align(Alignment.Center),
                color = Color.White,
                fontSize = 32.sp,
                fontWeight = FontWeight.Light
            )
            // The arrow is 17dp here and 15dp in the Offline box, matching that box's 32sp label
            // against 28sp.
            RightArrowIcon(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(16.dp)
                    .size(17.dp),
                strokeWidth = 1.5.dp
            )
        }
        // Because clickable is applied to the whole weighted box, a tap anywhere in the dark gray
        // area calls onOffline.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(OfflineModeButtonColor)
                .clickable(onClick = onOffline),
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                text = stringResource(R.string.mode_offline),
                modifier = Modifier.align(Alignment.Center),
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.Light
            )
            RightArrowIcon(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(16.dp)
                    .size(15.dp),
                strokeWidth = 1.5.dp
            )
        }
    }
}
