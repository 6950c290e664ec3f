package com.daldavex.mobile.runtime.data

/** Where Nova's voice is coming from. */
enum class NovaSource { MACHINE, AMBIENT_NETWORK, UNAVAILABLE }
