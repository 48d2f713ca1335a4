package com.renratia.utils

import android.content.Context
import android.content.res.Resources

object ResourceUtil {
    /**
     * Entry names are lowercase because name is passed to getIdentifier as the resource type,
     * "xml" or "raw".
     */
    @Suppress("EnumEntryName")
    enum class DefType {
        xml,
        raw,
    }

    /**
     * The id of the app's resource of that name and type; throws when there is none.
     */
    @JvmStatic
    fun getResourceIdentifier(context: Context, name: String, defType: DefType): Int {
        val id = context.resources.getIdentifier(name, defType.name, context.packageName)
        // getIdentifier returns 0 for no match, which becomes a NotFoundException here.
        if (id == 0) {
            throw Resources.NotFoundException("No ${defType.name} resource named $name")
        }
        return id
    }
}
