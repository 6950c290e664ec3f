/*
 * Tracks a provider's lifecycle state in one mutable field, which only attach and detach set and
 * the state property reads back.
 */
package com.daldavex.mobile.runtime

/** Convenience base implementing the lifecycle bookkeeping. */
abstract class BaseProvider(
    override val providerId: String,
    override val providerName: String,
    override val mscanClass: MscanClass,
) : MscanProvider {
    override val providerVersion: String = "1.0.0"
    protected var current: ProviderState = ProviderState.UNATTACHED
    override val state: ProviderState get() = current

    /**
     * State reads ATTACHING while healthCheck runs. The check's result then decides ONLINE or
     * PROVIDER_ERROR and is also returned.
     */
    override fun attach(): Boolean {
        current = ProviderState.ATTACHING
        val ok = healthCheck()
        current = if (ok) ProviderState.ONLINE else ProviderState.PROVIDER_ERROR
        return ok
    }

    /**
     * Goes to DETACHED from any state and always reports success.
     */
    override fun detach(): Boolean {
        current = ProviderState.DETACHED
        return true
    }
}
