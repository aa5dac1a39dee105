package com.calroren.rsxtream.stubs

import android.app.ApplicationPackageManager
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import java.util.jar.JarFile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

/**
 * Stands in for the device's check of a downloaded APK's signer, which Robolectric cannot run (its
 * jar reading is native): the archive is parsed by Android's own code without certificates, and its
 * signer is taken from the APK's v1 (JAR) signature, verified by the JDK; an entry left unsigned
 * fails the parse. Tests of the update use it with @Config(shadows = [ApkArchiveShadow::class]).
 */
@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class ApkArchiveShadow : ShadowApplicationPackageManager() {
    @Suppress("DEPRECATION")
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        val certificates = PackageManager.GET_SIGNATURES or PackageManager.GET_SIGNING_CERTIFICATES
        val info = super.getPackageArchiveInfo(archiveFilePath, flags and certificates.inv()) ?: return null
        if (flags and certificates == 0) return info
        val signers = JarFile(archiveFilePath, true).use { jar ->
            jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.map { entry ->
                jar.getInputStream(entry).use { it.readAllBytes() }
                entry.codeSigners?.map { it.signerCertPath.certificates.first().encoded.toList() }?.toSet()
            }
        }.distinct()
        val signer = signers.singleOrNull()?.takeIf { !it.isNullOrEmpty() } ?: return null
        return info.apply { signatures = signer.map { Signature(it.toByteArray()) }.toTypedArray() }
    }
}
