package com.minevan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.minevan.app.AppViewModel
import com.minevan.app.AuthStep
import com.minevan.app.R
import com.minevan.app.ui.components.TabBottomButton
import com.minevan.app.ui.components.TabTitleWithLogo
import com.minevan.app.ui.components.tabScreenBottomPadding
import com.minevan.app.ui.components.tabScreenHorizontalPadding
import com.minevan.app.ui.components.tabScreenTopPadding

/**
 * Sign-in by an emailed code: the email step asks for a code, the code step submits it (by itself
 * once 6 digits are typed).
 */
@Composable
fun LoginScreen(viewModel: AppViewModel, modifier: Modifier = Modifier) {
    val state by viewModel.authState.collectAsState()
    val emailStep = state.step == AuthStep.Email

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = tabScreenHorizontalPadding)
            .padding(top = tabScreenTopPadding, bottom = tabScreenBottomPadding),
    ) {
        TabTitleWithLogo(title = stringResource(R.string.login))
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f),
            verticalArrangement = Arrangement.Center,
        ) {
            if (emailStep) {
                OutlinedTextField(
                    value = state.email,
                    onValueChange = viewModel::onEmailChange,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.isLoading,
                    singleLine = true,
                    label = { Text(stringResource(R.string.email_label)) },
                    placeholder = { Text(stringResource(R.string.login_email_hint)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { viewModel.requestCode() }),
                )
            } else {
                Text(state.email, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = state.code,
                    onValueChange = viewModel::onCodeChange,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.isLoading,
                    singleLine = true,
                    label = { Text(stringResource(R.string.code_label)) },
                    placeholder = { Text(stringResource(R.string.login_code_hint)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { viewModel.verifyCode() }),
                )
                TextButton(onClick = viewModel::requestCode, enabled = !state.isLoading) {
                    Text(stringResource(R.string.resend_code), fontWeight = FontWeight.Light)
                }
                TextButton(onClick = viewModel::backToEmail, enabled = !state.isLoading) {
                    Text(stringResource(R.string.change_email), fontWeight = FontWeight.Light)
                }
            }
            state.message?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = MaterialTheme.colorScheme.primary)
            }
            state.error?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Medium)
            }
        }
        TabBottomButton(
            text = stringResource(if (emailStep) R.string.get_code else R.string.login),
            onClick = if (emailStep) viewModel::requestCode else viewModel::verifyCode,
            loading = state.isLoading,
        )
    }
}
