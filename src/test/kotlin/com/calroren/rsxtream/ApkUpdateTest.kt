package com.calroren.rsxtream

import android.content.pm.Signature
import com.calroren.rsxtream.device.AppRelease
import com.calroren.rsxtream.device.deviceJson
import com.calroren.rsxtream.stubs.StandIns
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The checks before the archive is parsed. The package identity and archive signer checks need
 * PackageManager.getPackageArchiveInfo with signatures, which Robolectric cannot give: the
 * framework's APK signature verifiers need Android's java.nio.DirectByteBuffer and native
 * StrictJarFile, so it returns null (APK_ARCHIVE_PARSE).
 */
@RunWith(RobolectricTestRunner::class)
class ApkUpdateTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Copies the release with only the named fields replaced, keeping name, notes and minimum
     * code, so each case changes one thing.
     */
    private fun AppRelease.with(versionCode: Int = this.versionCode, url: String = this.url, sha256: String = this.sha256, signer: String = signerSha256) =
        AppRelease(versionCode, versionName, url, sha256, signer, notes, minimumCode)

    /**
     * Runs the suspend download to its end and returns what it threw, or null. Callers dereference
     * with !!, so a download that succeeds fails the test.
     */
    private fun failure(release: AppRelease) = runCatching { runBlocking { ApkUpdate.download(app, release) } }.exceptionOrNull()

    @Suppress("DEPRECATION")
    @Test
    fun downloadRejectsOldOrPlainReleasesOtherSignersAndBadChecksums() {
        StandIns.start()
        val published = StandIns.control("version", buildJsonObject { put("mode", "optional") }).jsonObject["latest"]!!
        val release = deviceJson.decodeFromJsonElement(AppRelease.serializer(), published)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature(StandIns.signerCertificate))

        // A version code equal to the installed build is refused.
        assertEquals(IllegalArgumentException::class, failure(release.with(versionCode = BuildConfig.VERSION_CODE))!!::class)
        // Only the scheme changes, so the plain http URL alone causes the refusal.
        assertEquals(IllegalArgumentException::class, failure(release.with(url = release.url.replace("https:", "http:")))!!::class)
        assertEquals("APK_INSTALLED_SIGNER", failure(release.with(signer = "0".repeat(64)))!!.message)
        assertEquals("APK_CHECKSUM", failure(release.with(sha256 = "0".repeat(64)))!!.message)
        // A rejected download leaves no file behind.
        assertEquals(emptyList<String>(), File(app.cacheDir, "updates").list()!!.toList())
    }
}
