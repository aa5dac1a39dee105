/*
 * Top-level sections of the app, each with a label and title string and an optional icon.
 */
package com.calroren.rsxtream

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.ui.graphics.vector.ImageVector

enum class Section(val label: String, val title: String, val icon: ImageVector? = null) {
    LIVE("Canlı", "Canlı TV", Icons.Filled.PlayArrow),
    /**
     * MOVIES and ADULT pass no icon, so their icon is null and callers must handle that.
     */
    MOVIES("Filmler", "Filmler"),
    SERIES("Diziler", "Diziler", Icons.AutoMirrored.Filled.List),
    FAVORITES("Favoriler", "Favoriler", Icons.Filled.Favorite),
    ADULT("+18", "+18 İçerikler"),
}
