package com.daldavex.mobile.runtime

/** Lifecycle state of a provider slot. */
enum class ProviderState {
    UNATTACHED, ATTACHING, ATTACHED, ONLINE, DEGRADED,
    DETACHING, DETACHED, PROVIDER_ERROR;

    /**
     * The wire form is the constant name, so renaming a constant changes output.
     */
    val wire: String get() = name
}
