package com.daldavex.mobile.runtime.line

/**
 * Call lifecycle as reported by the authority.
 */
enum class CarrierCallState {
    /**
     * UNKNOWN is the fallback for null or unrecognized wire values.
     */
    QUEUED, RINGING, IN_PROGRESS, COMPLETED, BUSY, NO_ANSWER, FAILED, CANCELED, UNKNOWN;

    /**
     * Only queued, ringing and in-progress count as live; every other state, UNKNOWN included, is
     * not live.
     */
    val isLive: Boolean get() = this == QUEUED || this == RINGING || this == IN_PROGRESS

    /**
     * Keys are lowercased first, so "In-Progress" and "IN_PROGRESS" both map to IN_PROGRESS.
     */
    companion object {
        /** Case-insensitive wire mapping; accepts both hyphen and underscore
         *  spellings and a few synonyms. Null or unrecognized values map to
         *  UNKNOWN. */
        fun from(raw: String?): CarrierCallState = when (raw?.lowercase()) {
            "queued", "initiated" -> QUEUED
            "ringing" -> RINGING
            "in-progress", "in_progress", "answered" -> IN_PROGRESS
            "completed" -> COMPLETED
            "busy" -> BUSY
            "no-answer", "no_answer" -> NO_ANSWER
            "failed" -> FAILED
            "canceled", "cancelled" -> CANCELED
            else -> UNKNOWN
        }
    }
}
