/*
 * Draws a clickable heart that calls toggle on each press. The caller owns the liked state and
 * must pass the new value back in before the icon changes.
 */
package com.calroren.rsxtream

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** The favorite toggle: a filled heart in the primary color when liked, an outline otherwise. */
@Composable
internal fun Heart(liked: Boolean, toggle: () -> Unit) {
    IconButton(toggle) {
        // The content description flips with the state ("remove from" or "add to" favorites), so a
        // screen reader announces what a press will do.
        Icon(
            if (liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
            if (liked) "Favorilerden çıkar" else "Favorilere ekle",
            tint = if (liked) MaterialTheme.colorScheme.primary else LocalContentColor.current,
        )
    }
}
