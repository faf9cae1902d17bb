/*
 * Shows the app-update flow from the view model's update state: an update dialog while an update
 * is offered or downloading, otherwise a simple dialog for info or error messages. Two effects
 * launch system screens: the installer once a downloaded file is pending, and the
 * install-permission settings when that flag is set. All buttons and dismissals call back into the
 * view model, which owns the state; these composables only read it.
 */
package com.minevan.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.minevan.app.AppUpdateUiState
import com.minevan.app.AppViewModel
import com.minevan.app.R

@Composable
fun AppUpdateHost(viewModel: AppViewModel) {
    val update by viewModel.updateState.collectAsState()
    val context = LocalContext.current

    // 下载完成后用系统安装器引导安装。
    LaunchedEffect(update.pendingInstallFile?.absolutePath) {
        // Keyed on the pending file's path, so it reruns only when that path changes; a null
        // intent ends the effect without launching anything.
        val intent = viewModel.consumeInstallIntent() ?: return@LaunchedEffect
        // Any exception from starting the activity is caught and dropped, so the UI does not
        // crash.
        runCatching { context.startActivity(intent) }
    }

    // 缺少安装权限时，带用户去授权页。
    LaunchedEffect(update.needsInstallPermission) {
        if (update.needsInstallPermission) {
            runCatching { context.startActivity(viewModel.installPermissionSettingsIntent()) }
            // The flag is cleared even if opening settings failed, so settings open again only
            // after the flag changes back to true.
            viewModel.clearInstallPermissionFlag()
        }
    }

    val available = update.available
    // Downloading alone keeps this dialog open, even when no update info is present.
    if (available != null || update.downloading) {
        UpdateAvailableDialog(
            state = update,
            onUpdate = viewModel::startUpdateDownload,
            onDismiss = viewModel::dismissUpdateDialog,
        )
        // Returning here means the message dialog never shows at the same time; an error during an
        // update appears inside the update dialog instead.
        return
    }

    // 纯信息提示或错误提示的弹窗。
    if (update.infoMessage != null || update.error != null) {
        AlertDialog(
            onDismissRequest = viewModel::clearUpdateMessage,
            confirmButton = {
                TextButton(onClick = viewModel::clearUpdateMessage) { Text("确定") }
            },
            title = { Text("提示") },
            text = { Text(update.error ?: update.infoMessage.orEmpty()) },
        )
    }
}

@Composable
private fun UpdateAvailableDialog(
    state: AppUpdateUiState,
    onUpdate: () -> Unit,
    onDismiss: () -> Unit,
) {
    val available = state.available
    // Forced only when update info exists and its force flag is true.
    val forced = available?.force == true
    AlertDialog(
        // 强制更新或下载中时不允许点外部/返回键关掉弹窗。
        onDismissRequest = { if (!forced && !state.downloading) onDismiss() },
        confirmButton = {
            TextButton(enabled = !state.downloading, onClick = onUpdate) { Text("立即更新") }
        },
        dismissButton = if (!forced && !state.downloading) {
            { TextButton(onClick = onDismiss) { Text("稍后") } }
        } else {
            // Passing null removes the "later" button entirely.
            null
        },
        title = { Text("发现新版本") },
        text = {
            Column(Modifier.fillMaxWidth()) {
                // With no update info, an empty version name is formatted in.
                Text(stringResource(R.string.update_available_body, available?.versionName.orEmpty()))
                available?.notes?.takeIf { it.isNotBlank() }?.let { notes ->
                    Spacer(Modifier.height(8.dp))
                    Text(notes, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f))
                }
                if (state.downloading) {
                    Spacer(Modifier.height(16.dp))
                    Text(stringResource(R.string.update_downloading))
                    Spacer(Modifier.height(8.dp))
                    // The indicator expects progress from 0f to 1f.
                    LinearProgressIndicator(progress = { state.progress }, modifier = Modifier.fillMaxWidth())
                }
                state.error?.let { error ->
                    Spacer(Modifier.height(8.dp))
                    Text(error, color = MaterialTheme.colorScheme.error)
                }
            }
        },
    )
}
