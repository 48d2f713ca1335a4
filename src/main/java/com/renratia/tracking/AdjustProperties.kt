/*
 * Holds four optional strings and serializes them as one JSON object string.
 */
package com.renratia.tracking

import org.json.JSONObject

class AdjustProperties(
    val adgroup: String?,
    val campaign: String?,
    val creative: String?,
    val network: String?
) {

    fun toJSON(): String  {
        val jsonObject  = JSONObject()

        // Null fields become empty strings, so all four keys always appear.
        return jsonObject.put("Adgroup", adgroup?:"")
            .put("Campaign", campaign?:"")
            .put("Creative", creative?:"")
            .put("Network", network?:"").toString()
    }
}
