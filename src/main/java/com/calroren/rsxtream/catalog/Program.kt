/*
 * Holds a program's title, start and end values, and optional description.
 */
package com.calroren.rsxtream.catalog

class Program(val title: String, val start: Long, val end: Long, val description: String? = null)
