/*
 * Text label "Rehber" (guide) for the button that opens the guide.
 */
package com.calroren.rsxtream

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun GuideButtonLabel() = Text("Rehber")
