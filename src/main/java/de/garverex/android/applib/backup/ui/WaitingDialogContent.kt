/*
 * Draws the waiting dialog body: a rounded, surface-coloured box sized to its content. The box
 * holds a centred column with a progress indicator and, below it, an optional message. The
 * indicator is given no progress value, so it spins for as long as this content stays composed.
 */
package de.garverex.android.applib.backup.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Content of waiting dialog.
 */
internal class WaitingDialogContent(
    private val message: String?
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // wrapContentSize lets the box shrink to its children, and the background is drawn with 8
        // dp rounded corners.
        Box(
            modifier = Modifier
                .wrapContentSize()
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier.padding(8.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The padding applies inside the 50 dp size, so the indicator gets 50 dp of width
                // but only 34 dp of height.
                CircularProgressIndicator(modifier = Modifier.size(50.dp).padding(vertical = 8.dp))
                // the message is only shown below the indicator when it has visible text
                if (!message.isNullOrBlank()) {
                    Spacer(Modifier.height(16.dp))
                    Text(message)
                }
            }
        }
    }
}
