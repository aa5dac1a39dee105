/*
 * Back arrow that mirrors in right-to-left layouts, with the localized "back" string as its
 * accessibility label.
 */
package com.calroren.rsxtream

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
fun BackIcon() = Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back))
