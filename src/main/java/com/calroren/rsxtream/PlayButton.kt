/*
 * A filled button with a play arrow before the given label; play runs on each click.
 */
package com.calroren.rsxtream

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun PlayButton(label: String, play: () -> Unit) {
    Button(play) {
        // The description is null because the label text already names the action, so the icon is
        // decorative.
        Icon(Icons.Filled.PlayArrow, null)
        Spacer(Modifier.width(8.dp))
        Text(label)
    }
}
