/*
 * Builds the password dialog body: a caption from resources above a text field. The field's value
 * comes from passwordState, and each edit goes back into it through setPasswordText. The
 * visibleState shared with PasswordVisibilityToggle chooses between plain and masked display, so
 * tapping the trailing icon changes the transformation on the next composition.
 */
package de.garverex.android.applib.backup.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import app.backup.ui.BackupDumpRestoreComposables
import resources.R

/**
 * The field is controlled, so every keystroke passes through here. A new value shows only once
 * passwordState is written and recomposition follows.
 */
private fun updatePassword(
    passwordState: MutableState<String>,
    password: String
) {
    BackupDumpRestoreActivity.setPasswordText(passwordState, password)
}

/**
 * Content of password dialog: caption and password text field.
 */
internal class PasswordField(
    private val passwordState: MutableState<String>,
    private val visibleState: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            val text = stringResource(R.string.password)
            Text(text)
            Spacer(Modifier.height(4.dp))
            // KeyboardType.Password asks the input method for a password-style keyboard.
            TextField(
                value = BackupDumpRestoreActivity.getPasswordText(passwordState), onValueChange = {
                    updatePassword(passwordState, it)
                },
                label = asComposable(BackupDumpRestoreComposables.INSTANCE.lambda11),
                placeholder = asComposable(BackupDumpRestoreComposables.INSTANCE.lambda12),
                trailingIcon = PasswordVisibilityToggle(visibleState),
                visualTransformation =
                if (BackupDumpRestoreActivity.isPasswordVisible(visibleState)) {
                    VisualTransformation.None
                } else {
                    // The mask applies to display only; the text kept in passwordState and handed
                    // on through the value stays unmasked.
                    PasswordVisualTransformation()
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
            )
        }
    }
}
