/*
 * Fetches provider responses and builds Xtream API, stream and relative URLs for the catalog
 * loaders.
 */
package com.calroren.rsxtream.catalog

import com.calroren.rsxtream.device.ProviderSource

interface ProviderGateway {
    suspend fun get(url: String): ProviderResponse
    fun xtreamApi(source: ProviderSource, action: String?, parameters: Map<String, String> = emptyMap()): String
    fun xtreamStream(source: ProviderSource, kind: String, id: String, extension: String): String
    fun resolve(base: String, target: String): String?
}
