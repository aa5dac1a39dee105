/*
 * Shows a category selector and a search box for live content, either side by side or stacked,
 * plus a dialog for picking a category. Tapping the selector opens the dialog. The dialog filters
 * options by a typed term and reports the pick through select. The caller owns the outer search
 * text: query is displayed and each edit is forwarded to search. The selector and the dialog rows
 * share one label map, so colliding names read the same in both places.
 */
package com.calroren.rsxtream

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calroren.rsxtream.catalog.LiveCategories
import com.calroren.rsxtream.catalog.searchable

@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun LiveCategoryFilter(
    index: LiveCategories,
    selected: String?,
    select: (String) -> Unit,
    query: String,
    search: (String) -> Unit,
    inline: Boolean = false
) {
    // Dialog visibility is local state, so the caller cannot open or close the dialog itself.
    val open = remember { mutableStateOf(false) }
    // When index.option yields null for selected, the selector reads "All categories" and no
    // dialog row is bold.
    val choice = index.option(selected)
    // Options whose names collide after normalization get a running number appended.
    val duplicateLabels = remember(index) {
        // Options are grouped by normalized name, and numbering follows their order within
        // index.options. For example, three options sharing one normalized name become "Name (1)",
        // "Name (2)" and "Name (3)". Unique names get no map entry and fall back to their plain
        // name. The map is rebuilt only when index changes.
        index.options.groupBy { searchable(it.name) }.values.filter { it.size > 1 }
            .flatMap { options -> options.mapIndexed { position, option -> option.key to "${option.name} (${position + 1})" } }
            .toMap()
    }

    // Reports the key first and then closes the dialog; an empty key stands for all categories.
    fun choose(key: String) {
        select(key)
        open.value = false
    }

    val category = @Composable { modifier: Modifier ->
        if (index.options.isNotEmpty()) {
            Surface(
                onClick = { open.value = true },
                modifier = modifier,
                shape = RoundedCornerShape(15.dp),
                color = MaterialTheme.colorScheme.secondaryContainer
            ) {
                Text(
                    text = choice?.let { duplicateLabels[it.key] ?: it.name } ?: "All categories",
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                    maxLines = 1
                )
            }
        }
    }
    val searchField = @Composable { modifier: Modifier ->
        OutlinedTextField(
            value = query,
            onValueChange = search,
            placeholder = { Text("Search") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
            shape = RoundedCornerShape(15.dp),
            modifier = modifier
        )
    }
    // Inline mode splits the width 1 : 1.2 between selector and search field; otherwise both fill
    // the width, one above the other.
    if (inline) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            category(Modifier.weight(1f))
            searchField(Modifier.weight(1.2f))
        }
    } else {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(7.dp),
            horizontalAlignment = Alignment.Start
        ) {
            category(Modifier.fillMaxWidth())
            searchField(Modifier.fillMaxWidth())
        }
    }
    if (open.value) {
        // This state is remembered inside the open branch, so it is dropped when the dialog closes
        // and each opening starts with an empty filter.
        val text = remember { mutableStateOf("") }
        // Both the option name and the typed term go through searchable before the substring test.
        // The list is recomputed only when index or the term changes.
        val filtered = remember(index, text.value) { val term = searchable(text.value); index.options.filter { searchable(it.name).contains(term) } }
        AlertDialog(
            onDismissRequest = { open.value = false },
            confirmButton = { TextButton({ open.value = false }) { Text("Close") } },
            title = { Text("Categories") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = text.value,
                        onValueChange = { text.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Search categories") },
                        singleLine = true
                    )
                    LazyColumn(Modifier.heightIn(max = 290.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        item {
                            // This row sits outside the filter, so it stays listed whatever is
                            // typed.
                            TextButton({ choose("") }, Modifier.fillMaxWidth()) {
                                Text("All categories", Modifier.fillMaxWidth())
                            }
                        }
                        // Rows are keyed by option.key so they keep their identity as the filter
                        // changes; LazyColumn requires these keys to be unique.
                        items(filtered, key = { it.key }) { option ->
                            TextButton({ choose(option.key) }, Modifier.fillMaxWidth()) {
                                // Bold marks the row whose key matches the current choice.
                                Text(
                                    duplicateLabels[option.key] ?: option.name,
                                    Modifier.fillMaxWidth(),
                                    fontWeight = if (option.key == choice?.key) FontWeight.Bold else FontWeight.Normal
                                )
                            }
                        }
                    }
                }
            }
        )
    }
}
