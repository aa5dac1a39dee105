/*
 * Reads an Xtream account's user_info block into a ProviderAccount. Any other source type, a
 * missing user_info, a ProviderFailure or an unparsable response all yield null.
 */
package com.calroren.rsxtream.catalog

import com.calroren.rsxtream.device.ProviderSource
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class ProviderAccountLoader(private val provider: ProviderGateway) {
    suspend fun load(source: ProviderSource): ProviderAccount? {
        if (source.type != "XTREAM") return null
        return try {
            val response = provider.get(provider.xtreamApi(source, null))
            val root = Json.parseToJsonElement(response.text.removePrefix("\uFEFF")) as? JsonObject
            val user = root?.get("user_info") as? JsonObject ?: return null
            val expires = user.text("exp_date")
            val status = user.text("status")?.lowercase()
            // Inactive when auth is exactly "0" or when status, lowercased, is one of the four
            // listed values.
            val inactive = user.text("auth") == "0" || status in setOf("expired", "banned", "disabled", "inactive")
            ProviderAccount(
                expiresAt = expires?.toLongOrNull()?.takeIf { it in 1..253402300799 },
                unlimited = !inactive && expires?.lowercase() == "unlimited",
                inactive = inactive,
            )
        } catch (e: ProviderFailure) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
