/*
 * Checks what ProviderAccountLoader reads from a source's user_info: the expiry, the unlimited
 * flag and the inactive flag. It also checks that every other case yields null.
 */
package com.calroren.rsxtream.catalog

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProviderAccountLoaderTest {
    /**
     * Returns [expiresAt, unlimited, inactive]. With null json the gateway has no page at all.
     */
    private fun account(json: String?) = runBlocking {
        ProviderAccountLoader(if (json == null) PagesGateway() else PagesGateway("x?null" to json)).load(source("x"))
            ?.let { listOf(it.expiresAt, it.unlimited, it.inactive) }
    }

    @Test
    fun readsUserInfo() {
        assertEquals(listOf(1893456000L, false, false), account("""{"user_info":{"auth":1,"status":"Active","exp_date":"1893456000"}}"""))
        // An auth value of the string "1" still counts, and "Unlimited" gives no expiry with
        // unlimited set to true.
        assertEquals(listOf(null, true, false), account("""{"user_info":{"auth":"1","exp_date":"Unlimited"}}"""))
        // Status Expired marks the account inactive, and here the lowercase "unlimited" leaves
        // unlimited false.
        assertEquals(listOf(null, false, true), account("""{"user_info":{"status":"Expired","exp_date":"unlimited"}}"""))
        // An auth value of "0" marks the account inactive, and this exp_date is not kept.
        assertEquals(listOf(null, false, true), account("""{"user_info":{"auth":"0","exp_date":"253402300800"}}"""))
    }

    @Test
    fun otherSourcesAndFailuresGiveNull() {
        val gateway = PagesGateway()
        // An M3U source gets null without any request being made.
        assertNull(runBlocking { ProviderAccountLoader(gateway).load(source("m", "M3U")) })
        assertTrue(gateway.asked.isEmpty())
        assertNull(account("""{"server_info":{}}"""))
        assertNull(account("<html>"))
        assertNull(account(null))
    }
}
