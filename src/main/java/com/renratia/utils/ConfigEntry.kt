/*
 * Describes one setting with non-null name, type and default value strings.
 */
package com.renratia.utils

data class ConfigEntry(
		val name: String,
		val type: String,
		val defaultValue: String
)
