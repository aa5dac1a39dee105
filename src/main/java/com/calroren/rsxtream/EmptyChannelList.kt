/*
 * Shows a muted, padded notice that no channel was found ("Kanal bulunamadı"), for a channel list
 * with nothing to show.
 */
package com.calroren.rsxtream

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun EmptyChannelList() = Text(
    "Kanal bulunamadı",
    Modifier.padding(12.dp),
    color = MaterialTheme.colorScheme.onSurfaceVariant,
    style = MaterialTheme.typography.bodyMedium
)
