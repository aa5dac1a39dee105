/*
 * Fetches provider URLs as suspend calls and builds provider API and stream URLs from a
 * ProviderSource. `get` turns OkHttp's asynchronous callback into a coroutine result. It caps the
 * response body at 16 MiB and reports every failure as a fresh ProviderFailure. Any URL with a
 * username, password or fragment is rejected by `address`, and `resolve`, `xtreamApi` and
 * `xtreamStream` all parse through it.
 */
package com.calroren.rsxtream.catalog

import com.calroren.rsxtream.device.ProviderSource
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import kotlin.text.Charsets

class OkHttpProviderGateway : ProviderGateway {
    /**
     * The 18-second call timeout covers the whole call. Redirects between http and https are not
     * followed, so such a redirect returns a 3xx, which fails the isSuccessful check below.
     */
    private val http = OkHttpClient.Builder().callTimeout(18, TimeUnit.SECONDS).followSslRedirects(false).build()

    /**
     * A rejected URL resumes with ProviderFailure before any request is made.
     */
    override suspend fun get(url: String): ProviderResponse = suspendCancellableCoroutine { continuation ->
        val target = address(url) ?: return@suspendCancellableCoroutine continuation.resumeWithException(ProviderFailure())
        // FORCE_NETWORK makes the request skip any cached response.
        val call = http.newCall(Request.Builder().url(target).cacheControl(CacheControl.FORCE_NETWORK).build())
        // Cancelling the coroutine also cancels the HTTP call.
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, exception: IOException) { continuation.resumeWithException(ProviderFailure()) }
            override fun onResponse(call: Call, response: Response) {
                try {
                    val result = response.use { item ->
                        if (!item.isSuccessful) throw ProviderFailure()
                        val body = item.body ?: throw ProviderFailure()
                        // contentLength is -1 when the length is unknown, so this only rejects
                        // declared sizes above 16,777,216 bytes.
                        if (body.contentLength() > maxResponseBytes) throw ProviderFailure()
                        val source = body.source()
                        // Buffering one byte past the limit means the body is too large.
                        if (source.request(maxResponseBytes + 1)) throw ProviderFailure()
                        // The reported URL is the final request's URL, which can differ from the
                        // input after a redirect. The text is decoded with the Content-Type
                        // charset, or UTF-8 if none is given.
                        ProviderResponse(item.request.url.toString(), source.readString(body.contentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8))
                    }
                    continuation.resume(result)
                } catch (exception: IOException) {
                    continuation.resumeWithException(ProviderFailure())
                } catch (failure: ProviderFailure) {
                    continuation.resumeWithException(ProviderFailure())
                }
            }
        })
    }

    override fun resolve(base: String, target: String): String? =
        address(base)?.resolve(target)?.takeIf { it.username.isEmpty() && it.password.isEmpty() }?.newBuilder()?.fragment(null)?.build()?.toString()

    /**
     * Missing credentials throw ProviderFailure. `action` is added only when it is non-null, and
     * `parameters` follow in map iteration order.
     */
    override fun xtreamApi(source: ProviderSource, action: String?, parameters: Map<String, String>): String =
        xtreamBase(source).addPathSegment("player_api.php")
            .addQueryParameter("username", source.username ?: throw ProviderFailure())
            .addQueryParameter("password", source.password ?: throw ProviderFailure())
            .let { builder -> action?.let { builder.addQueryParameter("action", it) } ?: builder }
            .also { builder -> parameters.forEach { (key, value) -> builder.addQueryParameter(key, value) } }
            .build().toString()

    /**
     * For example, kind "movie", id "42" and extension "mp4" give
     * base/movie/username/password/42.mp4.
     */
    override fun xtreamStream(source: ProviderSource, kind: String, id: String, extension: String): String =
        xtreamBase(source).addPathSegment(kind).addPathSegment(source.username ?: throw ProviderFailure()).addPathSegment(source.password ?: throw ProviderFailure()).addPathSegment("$id.$extension").build().toString()

    private fun xtreamBase(source: ProviderSource): HttpUrl.Builder {
        val url = source.url?.let(::address) ?: throw ProviderFailure()
        val builder = url.newBuilder().query(null)
        if (url.pathSegments.last().lowercase(Locale.ROOT) in listOf("get.php", "player_api.php", "panel_api.php")) builder.removePathSegment(url.pathSize - 1)
        return builder
    }

    private fun address(value: String): HttpUrl? = value.toHttpUrlOrNull()?.takeIf { it.username.isEmpty() && it.password.isEmpty() && it.fragment == null }

    private companion object { const val maxResponseBytes = 16L * 1024 * 1024 }
}
