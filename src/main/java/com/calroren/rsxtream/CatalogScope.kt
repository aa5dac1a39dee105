/*
 * Serializable device, customer and revision triple that renders itself as one slash-joined string
 * under a fixed prefix.
 */
package com.calroren.rsxtream

import kotlinx.serialization.Serializable

@Serializable
data class CatalogScope(
    val device: String,
    val customer: String,
    val revision: Int
) {
    /**
     * For example, device "a", customer "b" and revision 3 give "catalog-v2/a/b/3"; slashes inside
     * a field are not escaped.
     */
    fun associatedData(): String = "catalog-v2/$device/$customer/$revision"
}
