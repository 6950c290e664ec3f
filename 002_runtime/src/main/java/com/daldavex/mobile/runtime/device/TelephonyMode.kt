package com.daldavex.mobile.runtime.device

/**
 * Where the switchable phone's telephony is backed.
 *
 *  - [SIMULATED]: the simulated provider.
 *  - [CARRIER]:   the real line.
 */
enum class TelephonyMode { SIMULATED, CARRIER }
