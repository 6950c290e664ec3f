package com.daldavex.mobile.runtime

interface NetworkProbe {
    /**
     * Always answers: an unreachable host is a result with reachable false, not null. The wait
     * defaults to 2000 ms.
     */
    suspend fun get(
        url: String,
        timeoutMs: Long = 2000,
    ): ProbeResult
}
