/*
 * Renders the profile tab as one column: a title row with a logo mark and the installed app
 * version on its trailing side, the user's email with a caption, an update-check button, and a
 * logout button pinned to the bottom. The email and update status come from AppViewModel flows
 * collected as Compose state, so the screen recomposes when they change. Button taps call back
 * into the view model and change nothing locally.
 */
package com.minevan.app.ui

import android.os.Build
import android.content.pm.PackageManager
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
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
import com.minevan.app.ui.components.TabBottomButton
import com.minevan.app.ui.components.TabTitleWithLogo
import com.minevan.app.ui.components.StageonLogoMark
import com.minevan.app.ui.components.tabScreenBottomPadding
import com.minevan.app.ui.components.tabScreenHorizontalPadding
import com.minevan.app.ui.components.tabScreenTopPadding

@Composable
fun ProfileScreen(viewModel: AppViewModel, modifier: Modifier = Modifier) {
    val userEmail by viewModel.userEmail.collectAsState()
    val updateState by viewModel.updateState.collectAsState()
    val context = LocalContext.current
    // The version is read once per context via remember, so the package lookup does not rerun on
    // every recomposition; a null versionName becomes an empty string, so the version label still
    // formats.
    val versionName = remember(context) {
        // From API 33 (TIRAMISU), getPackageInfo takes a PackageInfoFlags object; older levels
        // need the int-flags overload, which is deprecated on newer ones, hence the SDK branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0L))
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0)
        }.versionName.orEmpty()
    }

    Column(
        modifier
            .fillMaxSize()
            .padding(horizontal = tabScreenHorizontalPadding)
            .padding(top = tabScreenTopPadding, bottom = tabScreenBottomPadding),
    ) {
        TabTitleWithLogo(
            title = stringResource(R.string.profile_title),
            trailingContent = {
                Column(horizontalAlignment = Alignment.End) {
                    StageonLogoMark()
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = stringResource(R.string.profile_version, versionName),
                        color = Color(0xFF9E9E9E),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Light,
                        textAlign = TextAlign.End,
                    )
                }
            },
        )
        Spacer(Modifier.height(20.dp))
        Text(
            userEmail,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.height(2.dp))
        Text(
            stringResource(R.string.profile_email_caption),
            color = Color(0xFF9E9E9E),
            fontSize = 12.sp,
            fontWeight = FontWeight.Light,
        )
        Spacer(Modifier.height(8.dp))
        TextButton(
            onClick = { viewModel.checkForUpdates(silent = false) },
            enabled = !updateState.checking && !updateState.downloading,
        ) {
            // During a check, the label is swapped for a small spinner; during a download, only
            // the disabled state shows it.
            if (updateState.checking) {
                CircularProgressIndicator(Modifier.height(18.dp), strokeWidth = 2.dp)
            } else {
                Text(stringResource(R.string.update_check), fontWeight = FontWeight.Light)
            }
        }
        // The weighted spacer takes all leftover height in the column, pushing the logout button
        // to the bottom edge.
        Spacer(Modifier.weight(1f))
        TabBottomButton(stringResource(R.string.logout), viewModel::logout, containerColor = Color(0xFF424242))
    }
}
