/*
 * Models the states an activation flow can show: a loading placeholder, a notice with retry label,
 * optional settings link and countdown, the customer-code entry form, and a connected session that
 * may carry a media library.
 */
package com.calroren.rsxtream

import com.calroren.rsxtream.catalog.MediaLibrary

sealed interface ActivationScreen {
    data object Loading : ActivationScreen
    data class Notice(
        val title: String,
        val text: String,
        val retryLabel: String = "Yeniden dene",
        val settingsAvailable: Boolean = false,
        val waitSeconds: Long = 0,
        val retrying: Boolean = false,
    ) : ActivationScreen

    data class CustomerCode(val existingDevice: Boolean, val busy: Boolean = false, val error: String? = null) : ActivationScreen
    data class Connected(val customerId: String, val library: MediaLibrary? = null, val refreshing: Boolean = false, val offline: Boolean = false, val retainedCatalog: Boolean = false) : ActivationScreen
}
