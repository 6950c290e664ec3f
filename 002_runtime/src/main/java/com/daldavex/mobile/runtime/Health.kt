/*
 * Health states for a component; wire is each constant's name, unchanged.
 */
package com.daldavex.mobile.runtime

enum class Health {
    OFFLINE,
    STARTING,
    HEALTHY,
    FAILED;

    val wire: String get() = name
}
