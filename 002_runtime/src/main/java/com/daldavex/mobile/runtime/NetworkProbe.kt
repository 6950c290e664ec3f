package com.daldavex.mobile.runtime

interface NetworkProbe {
    /**
     * A null result is possible. Callers supply the handling, and the wait defaults to 2000 ms.
     */
    suspend fun get(
        url: String,
        timeoutMs: Long = 2000,
    ): ProbeResult?
}
