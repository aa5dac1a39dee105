/*
 * Fetches an update APK over HTTPS into the cache and accepts it only if its SHA-256, package
 * name, version code and signer digests match both the release and the installed app, returning a
 * FileProvider URI. The caller then passes that URI to installer, which builds the intent for the
 * system package installer.
 */
package com.calroren.rsxtream

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import com.calroren.rsxtream.device.AppRelease
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads a release APK, verifies its checksum, package identity and signer against the
 * installed app, and builds the intent for Android's standard installer.
 */
object ApkUpdate {
    internal suspend fun download(context: Context, release: AppRelease): Uri = withContext(Dispatchers.IO) {
        val source = release.url.toHttpUrl()
        // Rejects plain HTTP, embedded credentials and fragments; toHttpUrl already throws for
        // non-HTTP schemes.
        require(source.isHttps && source.username.isEmpty() && source.password.isEmpty() && source.fragment == null)
        val manager = context.packageManager
        @Suppress("DEPRECATION")
        val signatureFlags = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else 0) or
            PackageManager.GET_SIGNATURES
        val current = manager.getPackageInfo(context.packageName, signatureFlags)
        // Only a strictly newer version code passes; an equal one throws.
        require(release.versionCode > versionCode(current))
        val signer = release.signerSha256.lowercase(Locale.ROOT)
        // The installed app must have exactly this one signer; any extra or different certificate
        // fails.
        check(signers(current) == setOf(signer)) { "APK_INSTALLED_SIGNER" }

        val directory = File(context.cacheDir, "updates").apply { mkdirs() }
        // Bytes land in a temp file and reach the final name only after every check passes.
        val temporary = File.createTempFile("download-", ".apk", directory)
        val target = File(directory, "rsxtream-${release.versionCode}.apk")
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            http.newCall(Request.Builder().url(source).build()).execute().use { response ->
                check(response.isSuccessful) { "APK_HTTP_STATUS" }
                val body = checkNotNull(response.body)
                // An unknown length is -1 and passes here; the running count in the loop enforces
                // the limit anyway.
                check(body.contentLength() <= MAX_BYTES)
                var bytes = 0L
                body.byteStream().use { input ->
                    temporary.outputStream().use { output ->
                        val buffer = ByteArray(65536)
                        while (true) {
                            // Lets coroutine cancellation stop the copy between reads.
                            ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            bytes += read
                            check(bytes <= MAX_BYTES)
                            digest.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                        }
                    }
                }
            }
            check(hex(digest.digest()).equals(release.sha256, true)) { "APK_CHECKSUM" }
            @Suppress("DEPRECATION")
            val downloaded = checkNotNull(manager.getPackageArchiveInfo(temporary.path, signatureFlags)) {
                "APK_ARCHIVE_PARSE"
            }
            check(downloaded.packageName == context.packageName && versionCode(downloaded) == release.versionCode.toLong()) {
                "APK_IDENTITY"
            }
            check(signers(downloaded) == setOf(signer)) { "APK_ARCHIVE_SIGNER" }
            if (target.exists()) check(target.delete())
            check(temporary.renameTo(target))
            // getUriForFile throws unless a provider with this authority covers the updates
            // directory.
            FileProvider.getUriForFile(context, context.packageName + ".updates", target)
        } finally {
            // Removes a partial or rejected download; after a successful rename nothing is left at
            // this path.
            temporary.delete()
        }
    }

    fun installer(uri: Uri): Intent {
        return Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Suppress("DEPRECATION")
    private fun versionCode(info: PackageInfo): Long {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
        else info.versionCode.toLong()
    }

    @Suppress("DEPRECATION")
    private fun signers(info: PackageInfo): Set<String> {
        val certificates = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners?.takeIf { it.isNotEmpty() } ?: info.signatures
        } else {
            info.signatures
        }.orEmpty()
        // Each certificate becomes the lowercase hex SHA-256 of its encoding; no certificates give
        // an empty set, which never matches.
        return certificates.map { hex(MessageDigest.getInstance("SHA-256").digest(it.toByteArray())) }
            .toSet()
    }

    private fun hex(bytes: ByteArray): String {
        // Masking keeps negative bytes as two digits, e.g. -1 becomes ff.
        return bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * Redirects are not followed, so a 3xx response fails isSuccessful instead of leaving the
     * checked HTTPS URL.
     */
    private val http = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .callTimeout(5, TimeUnit.MINUTES)
        .build()
    /**
     * 250 MiB, which is 262,144,000 bytes.
     */
    private const val MAX_BYTES = 250L * 1024L * 1024L
}
