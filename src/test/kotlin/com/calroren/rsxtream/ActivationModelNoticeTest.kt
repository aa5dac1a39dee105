/*
 * Checks how ActivationModel.notice turns an ApiFailure's HTTP status and optional code into the
 * notice shown. A known code decides the title whatever the status is. Without a code, the status
 * decides the title, whether a settings button is offered and what the retry button says.
 */
package com.calroren.rsxtream

import com.calroren.rsxtream.device.ApiFailure
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ActivationModelNoticeTest {
    @Test
    fun specificCodesWinOverTheirStatus() {
        val model = ActivationModel(RuntimeEnvironment.getApplication())
        // The code defaults to null, so a call with only a status goes down the status-only path.
        fun notice(status: Int, code: String? = null) = model.notice(ApiFailure(status, code))
        assertEquals("Bakım çalışması", notice(403, "MAINTENANCE").title)
        assertEquals("Bakım çalışması", notice(503, "MAINTENANCE").title)
        assertEquals("Cihaz zaten eşleştirilmiş", notice(409, "INSTALLATION_ALREADY_LINKED").title)
        // A bare 409 falls back to the generic title, while the same status with
        // INSTALLATION_ALREADY_LINKED gets its own, so the code is checked first.
        assertEquals("Kod alınamadı", notice(409).title)
        assertEquals(listOf("Abonelik erişimi kapalı", true), notice(403, "ACCESS_SUSPENDED").let { listOf(it.title, it.settingsAvailable) })
        // Of the two 403 codes, only ACCESS_SUSPENDED offers settings.
        assertEquals(false, notice(403, "FORBIDDEN").settingsAvailable)
        assertEquals(listOf("Cihaz yetkisi doğrulanamadı", "Yeniden etkinleştir"), notice(401).let { listOf(it.title, it.retryLabel) })
        assertEquals("Yeniden dene", notice(500).retryLabel)
    }
}
