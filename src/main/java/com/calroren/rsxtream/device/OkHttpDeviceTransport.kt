package com.calroren.rsxtream.device

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * [DeviceTransport] backed by OkHttp.
 *
 * Enforces HTTPS for non-loopback origins, blocks redirects, keeps requests on
 * the origin, and reports the `Date` header of HTTPS 401 responses.
 */
class OkHttpDeviceTransport(origin: String) : DeviceTransport {
    private val base = origin.toHttpUrl()
    /**
     * With redirects and retries off, each call reaches only the configured origin, once. No idle
     * connection is kept, so a call never fails on one the server has closed meanwhile.
     */
    private val client = OkHttpClient.Builder()
        .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
        .callTimeout(15, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .build()
    private val json = "application/json".toMediaType()

    init {
        // Plain HTTP is accepted only for loopback hosts.
        require(base.isHttps || base.host in listOf("127.0.0.1", "localhost"))
        // A bare origin makes request paths resolve from the root, without credentials.
        require(
            base.encodedPath == "/" && base.username.isEmpty() &&
                base.password.isEmpty() && base.query == null && base.fragment == null
        )
    }

    override suspend fun request(path: String, body: String?, accessToken: String?) = withContext(Dispatchers.IO) {
        val url = checkNotNull(base.resolve(path))
        // Rejects absolute or scheme-relative paths that would resolve to another origin.
        require(url.host == base.host && url.port == base.port && url.scheme == base.scheme)
        val httpRequest = Request.Builder().url(url).header("Accept", "application/json").apply {
            body?.let { post(it.toRequestBody(json)) }
            accessToken?.let { header("Authorization", "Bearer $it") }
        }.build()
        try {
            client.newCall(httpRequest).execute().use { response ->
                val serverEpochSeconds = response.headers.getDate("Date")?.time?.div(1000)?.takeIf {
                    url.isHttps && response.code == 401
                }
                HttpResponse(response.code, response.body?.string().orEmpty(), serverEpochSeconds)
            }
        } catch (e: IOException) {
            // The OkHttp exception is dropped, not attached as a cause.
            throw NetworkFailure()
        }
    }
}
