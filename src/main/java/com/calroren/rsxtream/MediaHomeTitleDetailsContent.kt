/*
 * Shows the details of one catalog title: the artwork next to a kind label and the name, then the
 * summary if there is one. For movies, it builds a PlaybackItem from the title's streams and looks
 * up a saved position for this customer and item id. A saved position turns the main button into a
 * resume button and adds a restart button; other kinds get no play controls.
 */
package com.calroren.rsxtream

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.calroren.rsxtream.catalog.CatalogTitle
import com.calroren.rsxtream.catalog.TitleKind

@Composable
internal fun MediaHomeTitleDetailsContent(title: CatalogTitle, model: ActivationModel, customerId: String, play: (PlaybackItem) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Width 95dp at ratio .72 gives a poster about 132dp tall.
            Artwork(title.artwork, title.name, Modifier.width(95.dp).aspectRatio(.72f))
            // Only MOVIE is labelled "Film"; every other kind reads "Dizi".
            Column(Modifier.weight(1f)) { Text(if (title.kind == TitleKind.MOVIE) "Film" else "Dizi", color = MaterialTheme.colorScheme.primary); Text(title.name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold) }
        }
        title.summary?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        // The restart button clears the saved point before play, so playback starts from the
        // beginning.
        if (title.kind == TitleKind.MOVIE) { val item = PlaybackItem(title.id, title.name, "Film", title.streams); val resume = model.resumePoints.position(customerId, item.id); PlayButton(resume?.let { "Devam et · ${elapsed(it)}" } ?: "Filmi izle") { play(item) }; resume?.let { TextButton(onClick = { model.resumePoints.clear(customerId, item.id); play(item) }) { Text("Başa dön") } } }
    }
}
