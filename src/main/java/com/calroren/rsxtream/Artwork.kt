package com.calroren.rsxtream

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * Poster or logo loaded by Coil. Without an address the movies icon stands in its place. A caller
 * that clips the image itself (a card) passes rounded = false.
 */
@Composable
internal fun Artwork(url: String?, description: String, modifier: Modifier = Modifier, rounded: Boolean = true) {
    Surface(modifier, if (rounded) RoundedCornerShape(12.dp) else RectangleShape, MaterialTheme.colorScheme.surfaceVariant) {
        if (url == null) {
            Box(contentAlignment = Alignment.Center) { Icon(painterResource(R.drawable.ic_movies), description, Modifier.size(24.dp)) }
        } else {
            AsyncImage(url, description, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}
