/*
 * Runs the scanning flow as four steps in one composable: intro, mode choice, event selection and
 * camera. Each branch's callbacks update the view model (mode, selected event, scan reset) and
 * then move to the next step. Each step also tells the view model whether the scanner is
 * fullscreen when it appears, and only the camera step turns fullscreen off again.
 */
package com.minevan.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.minevan.app.AppViewModel
import com.minevan.app.data.ScanMode

// ScannerScreen — сценарий сканирования: интро → режим → мероприятие → камера.
// Шаг хранится строкой (имя ScanFlow), чтобы переживать пересоздание экрана.
@Composable
fun ScannerScreen(viewModel: AppViewModel, modifier: Modifier = Modifier) {
    // The step is a String so rememberSaveable can store it; ScanFlow.valueOf turns it back and
    // would throw for a name that is not a ScanFlow constant.
    var step by rememberSaveable { mutableStateOf(ScanFlow.Intro.name) }

    // Used by both close and home, so no scan mode stays set once the intro shows again.
    fun toIntro() {
        viewModel.clearScanMode()
        step = ScanFlow.Intro.name
    }

    when (ScanFlow.valueOf(step)) {
        ScanFlow.Intro -> {
            DisposableEffect(Unit) { viewModel.setScannerFullscreen(false); onDispose { } }
            ScanIntroScreen(model = viewModel, onStart = { step = ScanFlow.Mode.name }, modifier = modifier)
        }
        ScanFlow.Mode -> {
            DisposableEffect(Unit) { viewModel.setScannerFullscreen(true); onDispose { } }
            ScanModeScreen(
                onOnline = { viewModel.setScanMode(ScanMode.Online); step = ScanFlow.Event.name },
                onOffline = { viewModel.setScanMode(ScanMode.Offline); step = ScanFlow.Event.name },
                onBack = { viewModel.clearScanMode(); step = ScanFlow.Intro.name },
                modifier = modifier,
            )
        }
        ScanFlow.Event -> {
            DisposableEffect(Unit) { viewModel.setScannerFullscreen(true); onDispose { } }
            ScanEventSelectScreen(
                viewModel = viewModel,
                onEventSelected = { event -> viewModel.selectScanEvent(event.id); step = ScanFlow.Camera.name },
                onBack = { viewModel.clearScanMode(); step = ScanFlow.Mode.name },
                onClose = { toIntro() },
                modifier = modifier,
            )
        }
        ScanFlow.Camera -> {
            // This is the only step whose dispose hook resets fullscreen, so leaving the camera,
            // for example through onHome, turns fullscreen off.
            DisposableEffect(Unit) {
                viewModel.setScannerFullscreen(true)
                onDispose { viewModel.setScannerFullscreen(false) }
            }
            // Changing the event keeps the chosen mode and only resets the scan.
            ActiveScannerScreen(
                viewModel = viewModel,
                onChangeEvent = { viewModel.resetScan(); step = ScanFlow.Event.name },
                onHome = { toIntro() },
                modifier = modifier,
            )
        }
    }
}
