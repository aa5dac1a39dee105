/*
 * Button text taken from the build config field UI_LABEL_INSTALL_UPDATE.
 */
package com.calroren.rsxtream

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun InstallUpdateLabel() {
    Text(BuildConfig.UI_LABEL_INSTALL_UPDATE)
}
