/*
 * Keeps each customer's favourite ids in a FavoriteStore and adds or removes one id on each
 * toggle.
 */
package com.calroren.rsxtream.catalog

class Favorites(private val store: FavoriteStore) {
    fun forCustomer(customerId: String): Set<String> = store.read(customerId)
    fun toggle(customerId: String, id: String): Set<String> {
        val before = forCustomer(customerId)
        // An id that is already a favourite is removed; any other id is added.
        val after = if (id in before) before - id else before + id
        store.write(customerId, after)
        return after
    }
}
