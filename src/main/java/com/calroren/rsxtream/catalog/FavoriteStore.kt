/*
 * Reads and writes the set of favourite ids kept for each customer.
 */
package com.calroren.rsxtream.catalog

interface FavoriteStore {
    fun read(customerId: String): Set<String>
    fun write(customerId: String, ids: Set<String>)
}
