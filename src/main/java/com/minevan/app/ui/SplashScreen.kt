/*
 * Shows the app logo centred on a plain white full-screen background, with the app name as the
 * image's content description.
 */
package com.minevan.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.minevan.app.R

@Composable
fun SplashScreen(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.fillMaxSize().background(Color.White),
        contentAlignment = Alignment.Center,
    ) {
        // The image fills the box minus 32 dp on each side, and ContentScale.Fit scales the logo
        // to fit inside that area without cropping, keeping its aspect ratio.
        Image(
            painter = painterResource(R.drawable.logo_stageon),
            contentDescription = stringResource(R.string.app_name),
            modifier = Modifier.fillMaxSize().padding(32.dp),
            contentScale = ContentScale.Fit,
        )
    }
}
