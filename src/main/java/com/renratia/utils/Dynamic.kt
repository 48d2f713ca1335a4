/*
 * Wraps a string-keyed map of arbitrary values for Moshi JSON conversion.
 */
package com.renratia.utils

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Dynamic(
		val data: Map<String, Any>
)
