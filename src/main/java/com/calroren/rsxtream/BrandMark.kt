/*
 * Draws a fixed 48 dp circular badge with bold text, placed first in the media home's top row.
 */
package com.calroren.rsxtream

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The app's mark: its initials on a round badge in the primary color. */
@Composable
internal fun BrandMark() {
    // The fixed, equal width and height keep the circle round wherever it is placed.
    Surface(Modifier.size(48.dp), CircleShape, MaterialTheme.colorScheme.primary) {
        Box(contentAlignment = Alignment.Center) {
            // The onPrimary color keeps the text readable against the primary fill.
            Text("RS", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onPrimary)
        }
    }
}
