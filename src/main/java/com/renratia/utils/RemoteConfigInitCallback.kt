/*
 * Single-method callback that receives a RemoteConfigState; Kotlin lambdas can implement it.
 */
package com.renratia.utils

fun interface RemoteConfigInitCallback {
    fun onRemoteConfigState(state: RemoteConfigState)
}
