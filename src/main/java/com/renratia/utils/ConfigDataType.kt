package com.renratia.utils

/**
 * The value types of the remote config defaults file; its type field holds these names.
 */
enum class ConfigDataType {
    /**
     * The entry names are the text the type field holds, so renaming an entry changes what it
     * matches.
     */
    String,
    Boolean,
    Number,
}
