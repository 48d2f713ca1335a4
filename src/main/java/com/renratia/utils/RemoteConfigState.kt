/*
 * Outcomes of setting up remote config, as RemoteConfigInitCallback receives them.
 */
package com.renratia.utils

enum class RemoteConfigState {
    SUCCESS,
    FAILED_TOKEN,
    FAILED_ID,
    CANCELLED,
    FAILED,
}
