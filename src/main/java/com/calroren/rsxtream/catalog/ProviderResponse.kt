package com.calroren.rsxtream.catalog

/**
 * A provider reply: the final URL after redirects and the body text.
 */
class ProviderResponse(val url: String, val text: String)
