package com.daldavex.mobile.runtime.device

/** A call: the live one, or a terminated one kept for history. */
data class Call(
    val id: String,
    val number: String,
    val displayName: String?,           // null when no name is known
    val direction: CallDirection,
    val state: CallState,
    val startedAtMs: Long,
    val connectedAtMs: Long? = null,    // the duration anchor once connected
    val endedAtMs: Long? = null,
    val disposition: CallDisposition? = null,   // how the call ended, once it has
    val muted: Boolean = false,
    val route: AudioRoute = AudioRoute.EARPIECE,
    val dtmf: String = "",
    val detail: String? = null,           // short human-readable note
) {
    /** Time since connecting up to [nowMs], or to the end once ended; 0 if never connected. */
    fun durationMs(nowMs: Long): Long {
        // A call that never connected has duration 0 even if it has ended.
        val anchor = connectedAtMs ?: return 0L
        // Example: connected at 1000, ended at 4000, gives 3000 whatever nowMs is; while live,
        // nowMs 2500 gives 1500.
        return (endedAtMs ?: nowMs) - anchor
    }

    val isLive: Boolean
        get() = state.isLive
}
