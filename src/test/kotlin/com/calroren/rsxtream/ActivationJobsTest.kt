/*
 * UI and client tests for device activation: entering a customer code, the messages for codes the
 * panel rejects, and register-then-claim through DeviceClient. The UI tests drive the app through
 * compose, then check the stored device record and the panel state that StandIns reports. The
 * claim test builds a DeviceClient over an in-memory store and reads back what it wrote.
 */
package com.calroren.rsxtream

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.calroren.rsxtream.device.DeviceApi
import com.calroren.rsxtream.device.DeviceClient
import com.calroren.rsxtream.device.DeviceInfo
import com.calroren.rsxtream.device.DeviceRecord
import com.calroren.rsxtream.device.DeviceStore
import com.calroren.rsxtream.device.Ed25519DeviceCrypto
import com.calroren.rsxtream.device.OkHttpDeviceTransport
import com.calroren.rsxtream.stubs.StandIns
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The activation card, activating with a customer code, and registration by claim. */
class ActivationJobsTest : AppTest() {

    /**
     * The screen is expected to hold exactly one text field; onNode fails the interaction if
     * several match.
     */
    private val field get() = compose.onNode(hasSetTextAction())

    @Test
    fun startShowsTheCodeEntry() {
        // The loading card ("Uygulama açılıyor") comes first but only while the device record is read: too short to catch.
        waitForText("Aktivasyon kodunuzu girin")
        compose.onNodeWithText("Cihazı hesabınıza bağlamak", substring = true).assertExists()
    }

    @Test
    fun customerCodeActivatesWithASignedRequestAndStoresTheSessionEncrypted() {
        waitForText("Aktivasyon kodu")
        // Letters are dropped; fewer than eight digits keep the button disabled.
        field.performTextInput("12ab3456")
        // "12ab3456" keeps only its six digits, so the field reads 123456.
        waitForText("123456")
        compose.onNodeWithText("Etkinleştir").assertIsNotEnabled()
        // This is appended to the existing input, giving exactly eight digits.
        field.performTextInput("78")
        waitForText("12345678")
        compose.onNodeWithText("Etkinleştir").assertIsEnabled().performClick()
        // The live TV heading appears once activation reaches the home screen.
        waitForText("Canlı TV")
        val record = AndroidDeviceStore(compose.activity).read()!!
        val session = record.session!!
        assertTrue(session.customerCodeConfirmed)
        // The panel took the proof signed with this identity's key and opened the session it stored.
        val device = StandIns.state()["devices"]!!.jsonArray.map { it.jsonObject }.single { it["installationId"]!!.jsonPrimitive.content == record.identity.installationId }
        assertEquals(session.deviceId, device["id"]!!.jsonPrimitive.content)
        // Exactly one session was opened for this device.
        assertEquals("1", device["sessions"]!!.jsonPrimitive.content)
        val stored = File(compose.activity.noBackupFilesDir, "device-v1").readBytes().decodeToString()
        // None of these values appears as plain text in the stored file.
        listOf(record.identity.installationId, record.identity.seed, session.accessToken).forEach { assertFalse(it in stored) }
    }

    @Test
    fun failedActivationsShowTheirMessages() {
        waitForText("Aktivasyon kodu")
        for ((code, message) in listOf(
            "99999999" to "Aktivasyon kodunu kontrol edip tekrar deneyin.",
            StandIns.INACTIVE_CUSTOMER_CODE to "Müşteri hesabı etkin değil.",
            StandIns.FULL_CUSTOMER_CODE to "Cihaz limiti dolu.",
        )) {
            // Replacement, not input, so each code starts from an empty field.
            field.performTextReplacement(code)
            waitForText(code)
            compose.onNodeWithText("Etkinleştir").performClick()
            waitForText(message)
        }
        // After all three failures, the record exists but holds no session.
        assertNull(AndroidDeviceStore(compose.activity).read()!!.session)
    }

    @Test
    fun registrationIsClaimedThroughThePanel() = runBlocking {
        var stored: DeviceRecord? = null
        val store = object : DeviceStore {
            // The test reads whatever the client writes through stored.
            override fun read() = stored
            override fun write(record: DeviceRecord) { stored = record }
        }
        val client = DeviceClient(DeviceApi(OkHttpDeviceTransport(StandIns.origin)), store, Ed25519DeviceCrypto(), DeviceInfo("tv", "Android", "0.12.5")) {
            // The clock is in whole epoch seconds.
            System.currentTimeMillis() / 1000
        }
        val registration = client.register()
        assertEquals(registration, stored!!.registration)
        // Claiming before the panel approves the code yields no session.
        assertNull(client.claim())
        StandIns.claim(registration.code)
        val session = client.claim()!!
        assertEquals(session, stored!!.session)
        // A successful claim replaces the pending registration with the session.
        assertNull(stored!!.registration)
        assertTrue(StandIns.state()["devices"].toString().contains(stored!!.identity.installationId))
    }
}
