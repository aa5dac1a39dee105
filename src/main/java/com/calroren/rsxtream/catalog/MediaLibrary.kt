package com.calroren.rsxtream.catalog

/**
 * The whole library: live channels and on-demand titles, each null when not loaded.
 */
class MediaLibrary internal constructor(internal val live: LiveCatalog?, val onDemand: OnDemandCatalog?)
