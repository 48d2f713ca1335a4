/*
 * Holds a list of ConfigEntry values as a single data value.
 */
package com.renratia.utils

data class Config(
		val configs: List<ConfigEntry>
)
