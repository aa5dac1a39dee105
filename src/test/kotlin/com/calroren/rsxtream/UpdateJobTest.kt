package com.calroren.rsxtream

import android.content.Intent
import android.content.pm.Signature
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.calroren.rsxtream.stubs.ApkArchiveShadow
import com.calroren.rsxtream.stubs.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The panel's version policy: required screen, optional prompt once per version, verified download and installer. */
@Config(shadows = [ApkArchiveShadow::class])
class UpdateJobTest : AppTest() {
    /**
     * Matches whole texts only, since `hasText` is called without `substring`.
     */
    private fun shown(text: String) = compose.onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun installUpdate() {
        val app = compose.activity.application
        // Sets the installed package's signatures to `StandIns.signerCertificate` and turns on
        // install permission on every call, before the click starts the download.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature(StandIns.signerCertificate))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        compose.onNodeWithText("İndir ve Kur").performClick()
    }

    @Test
    fun requiredUpdateBlocksTheAppAndInstallsTheVerifiedApk() {
        StandIns.version("required")
        activate(shown = "Güncelleme gerekli")
        assertFalse(shown("Canlı TV") || shown("Geri"))
        installUpdate()
        // The peek does not consume the intent, so `nextStartedActivity` below returns the same
        // one.
        compose.waitUntil(15_000) { shadowOf(compose.activity.application).peekNextStartedActivity() != null }
        val installer = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The APK reaches the installer as a content URI under the app's updates authority, not as
        // a file path.
        assertEquals("content://com.calroren.rsxtream.updates/updates/rsxtream-21.apk", installer.data.toString())
    }

    @Test
    fun optionalUpdateIsOfferedOnceAndABadChecksumIsRefused() {
        // The bad checksum only matters at download time; the optional prompt still shows first.
        StandIns.version("optional", badChecksum = true)
        activate(shown = "Güncelleme mevcut")
        compose.onNodeWithText("Daha sonra").performClick()
        waitForText("Canlı TV")
        // Skipped once, the prompt stays away for this version, also after the activity is recreated.
        compose.activity.recreate()
        waitForText("Canlı TV")
        assertFalse(shown("Güncelleme mevcut"))
        compose.onNodeWithContentDescription("Ayarlar").performClick()
        waitForText("Güncellemeyi aç")
        compose.onNodeWithText("Güncellemeyi aç").performClick()
        waitForText("Yeni sürüm 0.13.0")
        // The settings entry still offers it; the download with a wrong checksum starts no installer.
        installUpdate()
        waitForText("APK indirilemedi veya doğrulanamadı.")
        // Null means no activity was started at all after the failed verification.
        assertNull(shadowOf(compose.activity.application).peekNextStartedActivity())
    }
}
