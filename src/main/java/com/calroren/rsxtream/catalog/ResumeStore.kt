/*
 * Storage for resume positions; ResumePoints writes null to clear one.
 */
package com.calroren.rsxtream.catalog

interface ResumeStore {
    fun read(customerId: String, mediaId: String): Long?
    fun write(customerId: String, mediaId: String, positionMs: Long?)
}
