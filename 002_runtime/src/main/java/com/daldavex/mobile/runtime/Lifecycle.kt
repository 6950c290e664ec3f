/*
 * Fixed boot order of the mobile machine's layers, with the shutdown order computed once as the
 * reverse of the boot list.
 */
package com.daldavex.mobile.runtime

/** The canonical mobile boot order. */
val AMBIENT_MOBILE_BOOT_SEQUENCE: List<String> = listOf(
    "Ambient Firmware",
    "Machine Identity",
    "POST",
    "Mobile Machine Services",
    "MSCAN",
    "Device Providers",
    "eBUS",
    "Ambient Runtime",
    "Ambient Network",
    "Ambient OS Mobile",
)

/** Reverse-of-boot order. */
val AMBIENT_MOBILE_SHUTDOWN_SEQUENCE: List<String> = AMBIENT_MOBILE_BOOT_SEQUENCE.reversed()

/**
 * Shared placeholder strings, each holding its own name as its value.
 */
const val UNKNOWN = "UNKNOWN"

const val UNAVAILABLE = "UNAVAILABLE"
