/*
 * Converts Dynamic to and from a JSON object whose only known key is "data", handing the map
 * itself to Moshi's adapter for Map<String, Any>. Reading skips unknown keys and throws if "data"
 * is absent or null.
 */
package com.renratia.utils

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class DynamicJsonAdapter(moshi: Moshi) : JsonAdapter<Dynamic>() {

	/**
	 * selectName returns 0 for "data" and -1 for any other name.
	 */
	private val options: JsonReader.Options = JsonReader.Options.of("data")

	private val mapOfStringAnyAdapter = moshi
			.adapter<Map<String, Any>>(
					Types.newParameterizedType(
							Map::class.java,
							String::class.java,
							Any::class.java
					),
					emptySet(),
					"data"
			)

	override fun toString(): String = buildString(29) {
		append("GeneratedJsonAdapter(").append("Dynamic").append(')')
	}

	override fun fromJson(reader: JsonReader): Dynamic? {
		var dataVal: Map<String, Any>? = null
		reader.beginObject()
		while (reader.hasNext()) {
			when (reader.selectName(options)) {
				// An explicit JSON null for data throws instead of being stored.
				0 -> dataVal = mapOfStringAnyAdapter.fromJson(reader) ?: throw
				Util.unexpectedNull("data_", "data", reader)
				-1 -> {
					// Unknown name, skip it.
					reader.skipName()
					reader.skipValue()
				}
			}
		}
		reader.endObject()
		// Missing data throws here; a repeated "data" key keeps its last value.
		return Dynamic(
				data = dataVal ?: throw Util.missingProperty("data_", "data", reader)
		)
	}

	override fun toJson(writer: JsonWriter, value_: Dynamic?) {
		if (value_ == null) {
			throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
		}
		writer.beginObject()
		writer.name("data")
		mapOfStringAnyAdapter.toJson(writer, value_.data)
		writer.endObject()
	}
}
