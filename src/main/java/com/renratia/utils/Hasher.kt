/*
 * Returns the SHA-256 of the UTF-8 bytes as 64 zero-padded lowercase hex digits.
 */
package com.renratia.utils

import java.math.BigInteger
import java.security.MessageDigest

fun String.sha256(): String {
	val bytes = MessageDigest.getInstance("SHA-256").digest(this.toByteArray(Charsets.UTF_8))
	return BigInteger(1, bytes).toString(16).padStart(64, '0')
}
