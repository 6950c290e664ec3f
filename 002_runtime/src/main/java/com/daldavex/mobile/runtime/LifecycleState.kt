/*
 * Machine-wide lifecycle phases; wire exposes each constant's name unchanged as its string.
 */
package com.daldavex.mobile.runtime

/** Global machine lifecycle. */
enum class LifecycleState {
    OFFLINE,
    BOOTING,
    ONLINE,
    SHUTTING_DOWN;

    val wire: String get() = name
}
