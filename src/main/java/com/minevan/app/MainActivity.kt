package com.minevan.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.minevan.app.ui.MainScreen
import com.minevan.app.ui.SplashScreen
import com.minevan.app.ui.theme.ScanerTheme

class MainActivity : ComponentActivity() {
    private val viewModel: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_Scaner)
        super.onCreate(savedInstanceState)
        setContent {
            ScanerTheme {
                val showSplash by viewModel.showSplash.collectAsState()
                if (showSplash) SplashScreen() else MainScreen(viewModel)
            }
        }
    }
}
