/*
 * Two title kinds, MOVIE and SERIES, with no behavior attached.
 */
package com.calroren.rsxtream.catalog

enum class TitleKind { MOVIE, SERIES }
