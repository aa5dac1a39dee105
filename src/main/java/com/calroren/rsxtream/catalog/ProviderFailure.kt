package com.calroren.rsxtream.catalog

/**
 * Thrown when a provider request fails or its response is unusable.
 */
class ProviderFailure : Exception("Provider request or response was invalid")
