/*
 * Exercises AdultPinStore's per-customer PIN rules against its SharedPreferences file "adult_pin".
 * The tests read and edit the keys "<customer>/until" and "<customer>/attempts" directly. A PIN
 * must be six digits and each customer id has its own. Wrong entries count toward a one-minute
 * lock, and change checks the current PIN the same way verify does.
 */
package com.calroren.rsxtream

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdultPinStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = AdultPinStore(context)
    /**
     * Opened under the name the store writes to, so the tests can read and rewind the lock
     * deadline and attempt count.
     */
    private val prefs = context.getSharedPreferences("adult_pin", Context.MODE_PRIVATE)

    @Test
    fun pinIsSixDigitsPerCustomer() {
        assertEquals(PinResult.UNSET, store.verify("c", "123456"))
        // The first PIN is created with an empty current PIN. The five-digit new PIN is refused as
        // INVALID and nothing is stored, as the next call shows.
        assertEquals(PinResult.INVALID, store.change("c", "", "12345"))
        assertEquals(PinResult.OK, store.change("c", "", "123456"))
        assertEquals(PinResult.INVALID, store.verify("c", "12a456"))
        assertEquals(PinResult.OK, store.verify("c", "123456"))
        assertEquals(PinResult.UNSET, store.verify("d", "123456"))
    }

    @Test
    fun fiveWrongPinsLockForAMinute() {
        store.change("c", "", "123456")
        repeat(4) { assertEquals(PinResult.WRONG, store.verify("c", "000000")) }
        // Malformed input is INVALID and not counted, so the next well-formed wrong PIN is the
        // fifth and locks.
        assertEquals(PinResult.INVALID, store.verify("c", "1"))
        val before = System.currentTimeMillis()
        assertEquals(PinResult.LOCKED, store.verify("c", "000000"))
        // The deadline is epoch milliseconds about 60 s after the fifth failure; the extra second
        // allows for time spent in the call.
        assertTrue(prefs.getLong("c/until", 0) - before in 60_000L..61_000L)
        assertEquals(PinResult.LOCKED, store.verify("c", "123456"))
        // Moving the stored deadline into the past ends the lock without waiting a minute.
        prefs.edit().putLong("c/until", before - 1).commit()
        assertEquals(PinResult.OK, store.verify("c", "123456"))
        // A correct PIN starts the count again.
        assertEquals(PinResult.WRONG, store.verify("c", "000000"))
        // After the reset, one wrong PIN leaves the stored count at exactly 1.
        assertEquals(1, prefs.getInt("c/attempts", 0))
    }

    @Test
    fun changeNeedsTheCurrentPin() {
        store.change("c", "", "123456")
        // A wrong current PIN on change is counted as a failed attempt, just as in verify.
        assertEquals(PinResult.WRONG, store.change("c", "000000", "654321"))
        assertEquals(1, prefs.getInt("c/attempts", 0))
        assertEquals(PinResult.OK, store.change("c", "123456", "654321"))
        assertEquals(PinResult.WRONG, store.verify("c", "123456"))
        assertEquals(PinResult.OK, store.verify("c", "654321"))
    }
}
