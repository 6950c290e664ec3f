package com.daldavex.mobile.runtime

/**
 * A capability an app can declare.
 */
enum class AmbientPermission {
    /**
     * Renaming a constant changes its wire name too, because wire returns the constant's name.
     */
    MICROPHONE,
    CAMERA,
    CONTACTS,
    LOCATION,
    FILES,
    RTC,
    PHONE,
    MESSAGES,
    CALENDAR,
    BLUETOOTH,
    NOTIFICATIONS,
    AMBIENT_NETWORK,
    NOVA;

    /** The name used on the wire, which is the enum constant's name. */
    val wire: String get() = name
}
