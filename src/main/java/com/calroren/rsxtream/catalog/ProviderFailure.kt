package com.calroren.rsxtream.catalog

/**
 * Thrown when a response lacks the expected JSON shape.
 */
class ProviderFailure : Exception("Provider request or response was invalid")
