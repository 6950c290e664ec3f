package com.daldavex.mobile.runtime

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The session authority: manages the local session and the device passcode. */
class SessionAuthority(
    private val storage: StateStorage,
    private val clock: Clock,
) {
    companion object {
        const val SESSION_FILE = "session.json"
        const val PASSCODE_FILE = "passcode.json"
        const val MIN_PASSCODE = 4
    }

    fun current(): AmbientSession? {
        val raw = storage.read(SESSION_FILE) ?: return null
        val doc = runCatching { CanonicalJson.parse(raw) }.getOrNull() ?: return null
        if (doc["silo_id"] == null) return null
        return runCatching { AmbientSession.fromJson(doc) }.getOrNull()
    }

    fun state(): SessionState = current()?.state ?: SessionState.SIGNED_OUT

    private fun persist(session: AmbientSession): AmbientSession {
        storage.write(SESSION_FILE, CanonicalJson.stringify(session.toJson()))
        storage.appendJournal("session-events", CanonicalJson.line(buildJsonObject {
            put("event", "SESSION_${session.state.wire}")
            put("at", clock.nowUtcIso())
            put("silo_id", session.siloId)
        }))
        return session
    }

    fun enrol(siloId: String, displayName: String, passcode: String): AmbientSession {
        require(passcode.length >= MIN_PASSCODE) { "passcode must be at least $MIN_PASSCODE characters" }
        val salt = "$siloId:${clock.nowUtcIso()}"
        storage.write(PASSCODE_FILE, CanonicalJson.stringify(buildJsonObject {
            put("salt", salt)
            put("hash", weakHash("$salt$passcode"))
            put("algorithm", "fnv1a-64 over salt+passcode — DEVICE PASSCODE ONLY, not a KDF")
        }))
        val now = clock.nowUtcIso()
        return persist(AmbientSession(siloId, displayName, SessionState.ACTIVE, now, now))
    }

    fun verify(passcode: String): Boolean {
        val s = storage.read(PASSCODE_FILE) ?: return false
        val stored = CanonicalJson.parse(s) ?: return false
        val salt = strOrNull(stored, "salt") ?: return false
        return strOrNull(stored, "hash") == weakHash("$salt$passcode")
    }

    fun unlock(passcode: String): AmbientSession? {
        val session = current() ?: return null
        if (!verify(passcode)) return null
        return persist(session.copy(state = SessionState.ACTIVE, lastUnlockAt = clock.nowUtcIso()))
    }

    fun lock(): AmbientSession? {
        val session = current() ?: return null
        return persist(session.copy(state = SessionState.LOCKED))
    }

    /** Sign out wipes the local session. */
    fun signOut() {
        storage.write(SESSION_FILE, CanonicalJson.stringify(buildJsonObject {}))
        storage.appendJournal("session-events", CanonicalJson.line(buildJsonObject {
            put("event", "SESSION_SIGNED_OUT")
            put("at", clock.nowUtcIso())
        }))
    }
}
