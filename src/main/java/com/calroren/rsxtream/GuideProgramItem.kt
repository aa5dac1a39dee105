/*
 * Draws one guide entry: its time range, its title and up to two lines of description. The program
 * that equals current is highlighted with the primary color and bold text.
 */
package com.calroren.rsxtream

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import com.calroren.rsxtream.catalog.Program

@Composable
fun GuideProgramItem(programs: List<Program>, index: Int, current: Program?) {
    // The index must lie within the list's bounds, or this lookup throws.
    val program = programs[index]
    Column {
        Text(
            "${formatTime(program.start)} – ${formatTime(program.end)}",
            style = MaterialTheme.typography.labelSmall,
            color = if (program == current) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(program.title, fontWeight = if (program == current) FontWeight.Bold else FontWeight.Normal)
        // A program without a description shows only its time and title.
        program.description?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}
