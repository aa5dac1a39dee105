/*
 * Plain value holding two Long fields, issuedAt and expiresAt, with no behaviour of its own.
 */
package com.calroren.rsxtream.device

class VerifiedLease(val issuedAt: Long, val expiresAt: Long)
