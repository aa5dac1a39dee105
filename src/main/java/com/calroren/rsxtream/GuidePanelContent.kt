/*
 * Shows a title, a scrollable list of programs and a close button that sets the caller-owned
 * expanded flag to false.
 */
package com.calroren.rsxtream

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calroren.rsxtream.catalog.Program

@Composable
fun GuidePanelContent(
    title: String,
    programs: List<Program>,
    current: Program?,
    expanded: MutableState<Boolean>,
) {
    Column(
        modifier =
            Modifier
                .padding(18.dp)
                .fillMaxWidth(),
    ) {
        Text(title, style = MaterialTheme.typography.titleLarge)
        // Limited to its weighted share of leftover height and at most 370dp, so a long list
        // scrolls while the button stays in view; fill = false keeps a short list at its content
        // height.
        LazyColumn(
            modifier =
                Modifier
                    .weight(1f, fill = false)
                    .heightIn(max = 370.dp)
                    .padding(top = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Rows are keyed by index; each gets the whole list, its index and the possibly null
            // current program.
            items(programs.size) { index ->
                GuideProgramItem(programs, index, current)
            }
        }
        // This is the panel's only write to shared state.
        TextButton(
            onClick = { expanded.value = false },
            modifier = Modifier.align(Alignment.End),
        ) {
            GuideButtonLabel()
        }
    }
}
