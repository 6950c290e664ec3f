package com.daldavex.mobile.runtime.device

/** How a call ended. */
enum class CallDisposition {
    /**
     * Set once a call has ended; a live call keeps disposition null.
     */
    COMPLETED,
    MISSED,
    REJECTED,
    BUSY,
    FAILED,
    CANCELLED,
}
