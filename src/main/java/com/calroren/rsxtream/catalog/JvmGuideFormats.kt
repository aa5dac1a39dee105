/*
 * Converts provider date strings and XMLTV guide text into epoch seconds and Program lists for one
 * channel. parseXmlTv runs a SAX parser with an anonymous handler whose fields carry the current
 * programme's times, title and description across callbacks. startElement resets them on a
 * matching programme, characters appends text, and endElement emits a Program and clears the
 * times. Both date parsers try an offset-bearing form first and fall back to reading a local time
 * as UTC.
 */
package com.calroren.rsxtream.catalog

import java.io.StringReader
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

internal class JvmGuideFormats : GuideFormats {
    /**
     * Returns null for null or unparseable input rather than throwing.
     */
    override fun parseProviderDate(value: String?): Long? = value?.let {
        runCatching { OffsetDateTime.parse(it).toEpochSecond() }.getOrNull()
            ?: runCatching {
                LocalDateTime.parse(it, xtream).toEpochSecond(ZoneOffset.UTC)
            }.getOrNull()
    }

    override fun parseXmlTv(text: String, channelId: String, now: Long): List<Program> {
        // Documents declaring a DOCTYPE are rejected before parsing.
        if (text.contains("<!DOCTYPE", true)) throw ProviderFailure()
        val out = mutableListOf<Program>()
        val handler = object : DefaultHandler() {
            var start: Long? = null
            var end: Long? = null
            var element = ""
            val title = StringBuilder()
            val description = StringBuilder()
            // Any external entity reference aborts the parse, which the catch below turns into
            // ProviderFailure.
            override fun resolveEntity(publicId: String?, systemId: String?): InputSource =
                throw SAXException("External entities are disabled")
            override fun startElement(uri: String?, local: String?, name: String, attrs: Attributes) {
                if (name == "programme" && attrs.getValue("channel") == channelId) {
                    title.clear()
                    description.clear()
                    start = xmlDate(attrs.getValue("start"))
                    // A stop time not later than now leaves end null, so programmes that have
                    // already finished are skipped.
                    end = xmlDate(attrs.getValue("stop"))?.takeIf { it > now }
                }
                // A null end also stops title and desc text from being captured for skipped or
                // non-matching programmes.
                if (end != null && (name == "title" || name == "desc")) element = name
            }
            override fun characters(ch: CharArray, offset: Int, count: Int) {
                // Each text is capped at 1500 characters; with 1490 already held, a 30-character
                // chunk adds only 10.
                when (element) {
                    "title" -> title.append(ch, offset, minOf(count, 1500 - title.length))
                    "desc" -> description.append(ch, offset, minOf(count, 1500 - description.length))
                }
            }
            override fun endElement(uri: String?, local: String?, name: String) {
                if (name == element) element = ""
                if (name == "programme") {
                    val s = start
                    val e = end
                    // At most 400 programmes are kept, and one with an unparseable start is
                    // dropped.
                    if (s != null && e != null && out.size < 400) {
                        out += Program(
                            title.toString().trim().ifBlank { "Program" },
                            s,
                            e,
                            description.toString().trim().ifBlank { null },
                        )
                    }
                    // Clearing the times keeps later programmes for other channels from reusing
                    // these values.
                    start = null
                    end = null
                }
            }
        }
        try {
            SAXParserFactory.newInstance().newSAXParser()
                .parse(InputSource(StringReader(text)), handler)
        } catch (e: Exception) {
            throw ProviderFailure()
        }
        return out
    }

    private fun xmlDate(value: String?): Long? = value?.trim()?.let {
        // The first pattern needs a space and a numeric offset after the digits; input without an
        // offset falls through to the UTC pattern.
        runCatching { OffsetDateTime.parse(it, xml).toEpochSecond() }.getOrNull()
            ?: runCatching { LocalDateTime.parse(it, xmlUtc).toEpochSecond(ZoneOffset.UTC) }.getOrNull()
    }

    private companion object {
        val xtream = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss")
        val xml = DateTimeFormatter.ofPattern("uuuuMMddHHmmss xx")
        val xmlUtc = DateTimeFormatter.ofPattern("uuuuMMddHHmmss")
    }
}
