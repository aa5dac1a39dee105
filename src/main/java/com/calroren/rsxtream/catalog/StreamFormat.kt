/*
 * Two stream format values, HLS and AUTO, with no behavior attached.
 */
package com.calroren.rsxtream.catalog

enum class StreamFormat { HLS, AUTO }
