/*
 * Reads a JSON field as trimmed text, treating missing, non-primitive, null or blank values as
 * null; `label` also truncates the result.
 */
package com.calroren.rsxtream.catalog

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

fun JsonObject.text(field: String): String? = ((get(field) as? JsonPrimitive)?.contentOrNull)?.trim()?.takeIf(String::isNotBlank)

fun JsonObject.label(field: String, max: Int = 160): String? = text(field)?.take(max)
